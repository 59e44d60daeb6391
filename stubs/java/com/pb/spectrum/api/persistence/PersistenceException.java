// Stand-in for the host platform's persistence API: a store operation failed.
package com.pb.spectrum.api.persistence;

public class PersistenceException extends RuntimeException {
	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
