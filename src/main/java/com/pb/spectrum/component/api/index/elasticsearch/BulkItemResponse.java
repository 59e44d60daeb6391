package com.pb.spectrum.component.api.index.elasticsearch;

/**
 * The outcome of one action of a bulk request; itemId is its position in the request.
 */
public class BulkItemResponse {
	/**
	 * Position of the action in the bulk request, counted from 0; this is not the document id.
	 */
	private final int itemId;
	private final String id;
	private final int status;
	private final String failureMessage;

	public BulkItemResponse(int itemId, String id, int status, String failureMessage) {
		this.itemId = itemId;
		this.id = id;
		this.status = status;
		this.failureMessage = failureMessage;
	}

	public int getItemId() {
		return itemId;
	}

	public String getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	/** Empty when the action succeeded. */
	public String getFailureMessage() {
		return failureMessage;
	}

	/**
	 * failureMessage must not be null; Client passes an empty text for a success.
	 */
	public boolean isFailed() {
		return !failureMessage.isEmpty();
	}
}
