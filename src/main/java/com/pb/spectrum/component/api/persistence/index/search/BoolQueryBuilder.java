/*
 * Collects the three clause lists and the filter for a BoolQuery. Each setter replaces its list
 * rather than appending to it, so calling must() twice keeps only the second list.
 */
package com.pb.spectrum.component.api.persistence.index.search;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link BoolQuery}. The lists are copied when built.
 */
public class BoolQueryBuilder {
	private List<Query> must;
	private List<Query> mustNot;
	private List<Query> should;
	private Filter filter;

	public static BoolQueryBuilder builder() {
		return new BoolQueryBuilder();
	}

	public BoolQueryBuilder must(List<Query> queries) {
		must = queries;
		return this;
	}

	public BoolQueryBuilder mustNot(List<Query> queries) {
		mustNot = queries;
		return this;
	}

	public BoolQueryBuilder should(List<Query> queries) {
		should = queries;
		return this;
	}

	public BoolQueryBuilder filter(Filter filter) {
		this.filter = filter;
		return this;
	}

	public BoolQuery build() {
		return new BoolQuery(copy(must), copy(mustNot), copy(should), filter);
	}

	/**
	 * Copying at build keeps later changes to the caller's list out of the built query. A null
	 * list stays null, and BoolQuery then leaves that clause out.
	 */
	private static List<Query> copy(List<Query> queries) {
		return queries == null ? null : new ArrayList<>(queries);
	}
}
