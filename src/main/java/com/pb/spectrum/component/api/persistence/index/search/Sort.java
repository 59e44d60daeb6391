package com.pb.spectrum.component.api.persistence.index.search;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The order of one sort field, and where documents missing the field go ("_last" unless set).
 */
public class Sort {
	public enum SortOrder {
		/**
		 * The names are written as they stand, so they must stay the DSL's lowercase values.
		 */
		asc, desc
	}

	private final SortOrder order;
	private final String missing;

	public Sort(SortOrder order, String missing) {
		this.order = order;
		this.missing = missing;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("order", order.name());
		// Null leaves the missing setting to Elasticsearch, which puts such documents last.
		if (missing != null) {
			body.put("missing", missing);
		}
		return body;
	}
}
