package com.pb.spectrum.component.api.persistence.index.search;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A simple_query_string query: the text searched in several fields with one analyzer, its terms
 * joined by the default operator ("and" or "or").
 */
public class SimpleQueryString {
	private final String query;
	private final String[] fields;
	private final String analyzer;
	private final String defaultOperator;

	public SimpleQueryString(String query, String[] fields, String analyzer, String defaultOperator) {
		this.query = query;
		this.fields = fields;
		this.analyzer = analyzer;
		this.defaultOperator = defaultOperator;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("query", query);
		// fields must not be null.
		body.put("fields", Arrays.asList(fields));
		// Null leaves the analyzer to each field's mapping.
		if (analyzer != null) {
			body.put("analyzer", analyzer);
		}
		body.put("default_operator", defaultOperator);
		return body;
	}
}
