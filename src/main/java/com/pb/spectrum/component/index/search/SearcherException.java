package com.pb.spectrum.component.index.search;

/**
 * Thrown when a search query cannot be built or run.
 */
public class SearcherException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the underlying failure as the cause, so its stack trace travels with the message.
	 */
	public SearcherException(String message) {
		super(message);
	}

	public SearcherException(String message, Throwable cause) {
		super(message, cause);
	}
}
