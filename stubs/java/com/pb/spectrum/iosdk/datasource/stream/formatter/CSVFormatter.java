// Stand-in for the host platform's delimited-text formatter: writes one line of delimited values,
// each value whose column uses qualifiers enclosed in the qualifier (doubled inside the value).
package com.pb.spectrum.iosdk.datasource.stream.formatter;

import java.util.List;

public class CSVFormatter {
	private final char delimiter;
	private final char qualifier;
	private final boolean[] useQualifiers;

	/** The callers pass no entries in the last list; it is not read. */
	public CSVFormatter(char delimiter, char qualifier, boolean[] useQualifiers, List<?> unused) {
		this.delimiter = delimiter;
		this.qualifier = qualifier;
		this.useQualifiers = useQualifiers;
	}

	public String formatHeaders(List<String> headers) {
		return format(headers);
	}

	/** A null value is written as an empty, unqualified field. */
	public String format(List<String> values) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				line.append(delimiter);
			}
			String value = values.get(i);
			if (value == null) {
				continue;
			}
			if (i < useQualifiers.length && useQualifiers[i]) {
				String q = String.valueOf(qualifier);
				line.append(qualifier).append(value.replace(q, q + q)).append(qualifier);
			} else {
				line.append(value);
			}
		}
		return line.toString();
	}
}
