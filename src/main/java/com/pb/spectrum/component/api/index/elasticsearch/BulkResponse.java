package com.pb.spectrum.component.api.index.elasticsearch;

import java.util.List;

/**
 * The outcome of a bulk request, one item per action in request order.
 */
public class BulkResponse {
	private final List<BulkItemResponse> items;

	public BulkResponse(List<BulkItemResponse> items) {
		this.items = items;
	}

	public List<BulkItemResponse> getItems() {
		return items;
	}

	/**
	 * False for an empty item list; true as soon as one item failed.
	 */
	public boolean hasFailures() {
		return items.stream().anyMatch(BulkItemResponse::isFailed);
	}
}
