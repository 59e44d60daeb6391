package com.pb.spectrum.component.index;

import java.io.Serializable;

/**
 * Base of the events fired for one index at runtime.
 */
public class IndexEvent implements Serializable {
	private String indexName;

	/**
	 * Leaves indexName null.
	 */
	public IndexEvent() {
	}

	public IndexEvent(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexName() {
		return indexName;
	}
}
