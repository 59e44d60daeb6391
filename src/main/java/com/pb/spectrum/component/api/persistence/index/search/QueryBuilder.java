/*
 * Collects clauses into one ordered map keyed by clause type and wraps that map in a Query. Each
 * call sets one type: repeating a type replaces its body, while using two types gives a map with
 * two keys, in call order.
 */
package com.pb.spectrum.component.api.persistence.index.search;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a query clause of the Elasticsearch query DSL. Each method names the clause type and takes
 * its body, keyed by field name where the DSL keys it so.
 */
public class QueryBuilder {
	private final Map<String, Object> clause = new LinkedHashMap<>();

	public static QueryBuilder builder() {
		return new QueryBuilder();
	}

	public QueryBuilder match(Map<String, ?> body) {
		return put("match", body);
	}

	public QueryBuilder matchPhrase(Map<String, ?> body) {
		return put("match_phrase", body);
	}

	public QueryBuilder matchPhrasePrefix(Map<String, ?> body) {
		return put("match_phrase_prefix", body);
	}

	public QueryBuilder term(Map<String, ?> body) {
		return put("term", body);
	}

	public QueryBuilder wildcard(Map<String, ?> body) {
		return put("wildcard", body);
	}

	public QueryBuilder matchAll(Map<String, ?> body) {
		return put("match_all", body);
	}

	public QueryBuilder exists(Map<String, ?> body) {
		return put("exists", body);
	}

	/**
	 * Each field's Range becomes its bounds map, so a price from 1 to 9 gives {"price": {"gte":
	 * "1", "lte": "9"}}.
	 */
	public QueryBuilder ranges(Map<String, Range> ranges) {
		Map<String, Object> body = new LinkedHashMap<>();
		ranges.forEach((field, range) -> body.put(field, range.toMap()));
		return put("range", body);
	}

	public QueryBuilder boolQuery(BoolQuery boolQuery) {
		return put("bool", boolQuery.toMap());
	}

	public QueryBuilder simpleQueryString(SimpleQueryString simpleQueryString) {
		return put("simple_query_string", simpleQueryString.toMap());
	}

	/**
	 * The Query keeps this builder's own map, so any later call on the builder also changes a
	 * Query already built.
	 */
	public Query build() {
		return new Query(clause);
	}

	private QueryBuilder put(String type, Object body) {
		clause.put(type, body);
		return this;
	}
}
