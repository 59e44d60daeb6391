package com.pb.spectrum.component.api.index.elasticsearch.search;

import java.util.List;
import java.util.Map;

/**
 * One page of hits, each the source of a document with its values as text, with the total number
 * of matching documents and, for a scrolling search, the scroll id of the next page.
 */
public class SearchResults {
	private final List<Map<String, String>> candidates;
	/**
	 * Counts all matching documents, not just this page.
	 */
	private final long totalHits;
	/**
	 * Null for a search without scrolling. Otherwise pass it to getScrollData for the next page.
	 */
	private final String scrollId;

	public SearchResults(List<Map<String, String>> candidates, long totalHits, String scrollId) {
		this.candidates = candidates;
		this.totalHits = totalHits;
		this.scrollId = scrollId;
	}

	public List<Map<String, String>> getCandidates() {
		return candidates;
	}

	public long getTotalHits() {
		return totalHits;
	}

	public String getScrollId() {
		return scrollId;
	}
}
