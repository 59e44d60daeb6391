/*
 * Turns clause lists and a filter into the body of a "bool" clause, with each Query written as its
 * DSL map. Null or empty lists are left out, so a query with nothing set gives an empty body.
 */
package com.pb.spectrum.component.api.persistence.index.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bool query: clauses that must, must not and should match, and an optional filter.
 */
public class BoolQuery {
	private final List<Query> must;
	private final List<Query> mustNot;
	private final List<Query> should;
	private final Filter filter;

	BoolQuery(List<Query> must, List<Query> mustNot, List<Query> should, Filter filter) {
		this.must = must;
		this.mustNot = mustNot;
		this.should = should;
		this.filter = filter;
	}

	/** The body of the "bool" clause. */
	public Map<String, Object> toMap() {
		Map<String, Object> body = new LinkedHashMap<>();
		put(body, "must", must);
		put(body, "must_not", mustNot);
		put(body, "should", should);
		// The filter is written as a single object, not a list. A Filter with neither part set is
		// written as match_all.
		if (filter != null) {
			body.put("filter", filter.toMap());
		}
		return body;
	}

	private static void put(Map<String, Object> body, String occur, List<Query> queries) {
		if (queries != null && !queries.isEmpty()) {
			List<Object> clauses = new ArrayList<>();
			queries.forEach(query -> clauses.add(query.toMap()));
			body.put(occur, clauses);
		}
	}
}
