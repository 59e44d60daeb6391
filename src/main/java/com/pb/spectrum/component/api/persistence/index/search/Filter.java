package com.pb.spectrum.component.api.persistence.index.search;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The filter of a bool query: a bool query or a simple query string, matched without scoring.
 */
public class Filter {
	private final BoolQuery boolQuery;
	private final SimpleQueryString simpleQueryString;

	public Filter(BoolQuery boolQuery, SimpleQueryString simpleQueryString) {
		this.boolQuery = boolQuery;
		this.simpleQueryString = simpleQueryString;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> clause = new LinkedHashMap<>();
		// A bool query wins when both are set; with neither, the filter matches every document.
		if (boolQuery != null) {
			clause.put("bool", boolQuery.toMap());
		} else if (simpleQueryString != null) {
			clause.put("simple_query_string", simpleQueryString.toMap());
		} else {
			clause.put("match_all", new LinkedHashMap<>());
		}
		return clause;
	}
}
