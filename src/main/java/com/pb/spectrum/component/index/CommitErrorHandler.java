package com.pb.spectrum.component.index;

import java.util.Map;

/**
 * Handles errors that occur while committing documents to an index.
 */
public interface CommitErrorHandler {
	/**
	 * The raw Map carries the document that failed to commit, together with the write mode and
	 * index it was meant for.
	 */
	void handleError(Map doc, IndexWriteMode iwMode, String indexName);
}
