package com.pb.spectrum.component.api.persistence.index.search;

import java.util.Collections;
import java.util.Map;

/**
 * One clause of the Elasticsearch query DSL, such as {"term": {field: {...}}}.
 */
public class Query {
	private final Map<String, Object> clause;

	Query(Map<String, Object> clause) {
		this.clause = clause;
	}

	/** The clause as the query DSL's JSON object. */
	public Map<String, Object> toMap() {
		// A read-only view of the builder's map, so later calls on the builder still show here.
		return Collections.unmodifiableMap(clause);
	}
}
