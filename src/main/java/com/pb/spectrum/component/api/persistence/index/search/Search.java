/*
 * Holds the search body that Client.search sends. toMap writes the query, from and size, and then,
 * only when a sort is set, the sort as a list of one-field objects.
 */
package com.pb.spectrum.component.api.persistence.index.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The body of a search request: the query, the first hit and number of hits, and the sort.
 */
public class Search {
	private final Query query;
	/**
	 * For a scrolling search, Client.search reads from and skips that many hits on its own side.
	 */
	private int from;
	private int size;
	private Map<String, Sort> sort;

	Search(Query query, int from, int size) {
		this.query = query;
		this.from = from;
		this.size = size;
	}

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setSort(Map<String, Sort> sort) {
		this.sort = sort;
	}

	public Map<String, Object> toMap() {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("query", query.toMap());
		body.put("from", from);
		body.put("size", size);
		if (sort != null) {
			List<Object> fields = new ArrayList<>();
			// Each entry becomes its own single-key object, so sort priority follows the map's
			// iteration order: a LinkedHashMap of name then date sorts by name first.
			sort.forEach((field, order) -> {
				Map<String, Object> clause = new LinkedHashMap<>();
				clause.put(field, order.toMap());
				fields.add(clause);
			});
			body.put("sort", fields);
		}
		return body;
	}
}
