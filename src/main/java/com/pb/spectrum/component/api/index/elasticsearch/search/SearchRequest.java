package com.pb.spectrum.component.api.index.elasticsearch.search;

import com.pb.spectrum.component.api.persistence.index.search.Search;

import java.util.Map;

/**
 * A search of one index; a scrolling search keeps a scroll context open to page through all hits.
 */
public class SearchRequest {
	private final String index;
	private final Search search;
	private final boolean scroll;
	/**
	 * Maps stored names to dotted names, to rewrite the query and to name hit fields. Null leaves
	 * names as they are.
	 */
	private Map<String, String> dotFieldsMap;

	/**
	 * The type is not kept, as an Elasticsearch 7 search goes to the index alone.
	 */
	public SearchRequest(String index, String type, Search search, boolean scroll) {
		this.index = index;
		this.search = search;
		this.scroll = scroll;
	}

	public String getIndex() {
		return index;
	}

	public Search getSearch() {
		return search;
	}

	public boolean isScroll() {
		return scroll;
	}

	/** Stored field names mapped back to their dotted names. */
	public Map<String, String> getDotFieldsMap() {
		return dotFieldsMap;
	}

	public void setDotFieldsMap(Map<String, String> dotFieldsMap) {
		this.dotFieldsMap = dotFieldsMap;
	}
}
