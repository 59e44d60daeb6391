/*
 * Builds a Search with from 0 and size 10 unless they are set. The query has no default, and
 * Search.toMap calls toMap on it, so it must be set before the search is sent.
 */
package com.pb.spectrum.component.api.persistence.index.search;

/**
 * Builds a {@link Search}: from 0 and 10 hits unless set.
 */
public class SearchBuilder {
	private Query query;
	private int from = 0;
	private int size = 10;

	public static SearchBuilder builder() {
		return new SearchBuilder();
	}

	public SearchBuilder query(Query query) {
		this.query = query;
		return this;
	}

	public SearchBuilder from(int from) {
		this.from = from;
		return this;
	}

	public SearchBuilder size(int size) {
		this.size = size;
		return this;
	}

	public Search build() {
		return new Search(query, from, size);
	}
}
