/*
 * Checked error for failures in the index metadata store. As a kind of IndexMetadataException, it
 * lets manager methods rethrow it and lets callers catch both as one type.
 */
package com.pb.spectrum.component.index.configuration.persistence;

import com.pb.spectrum.component.index.configuration.IndexMetadataException;

public class IndexMetadataPersistenceException extends IndexMetadataException {

	private static final long serialVersionUID = 433374192039668275L;

	public IndexMetadataPersistenceException() {
		super();
	}

	public IndexMetadataPersistenceException(String message) {
		super(message);
	}

	public IndexMetadataPersistenceException(Throwable cause) {
		super(cause);
	}

	public IndexMetadataPersistenceException(String message, Throwable cause) {
		super(message, cause);
	}

}
