package com.pb.spectrum.component.api.index.elasticsearch;

/**
 * An Elasticsearch call failed or could not be made.
 */
public class ClientException extends RuntimeException {
	/**
	 * Unchecked, so Client methods throw it without declaring it.
	 */
	private static final long serialVersionUID = 1L;

	public ClientException(String message) {
		super(message);
	}

	public ClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
