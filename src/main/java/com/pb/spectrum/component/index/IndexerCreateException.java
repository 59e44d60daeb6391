package com.pb.spectrum.component.index;

/**
 * <p/>
 * THe IndexerCreateException will be thrown when creating an index
 * fails.
 */
public class IndexerCreateException extends IndexerException {
	/**
	 * Build Indexer Create Exception originating from error string Message
	 *
	 * @param message string message
	 */
	public IndexerCreateException(String message) {
		// Subclass of IndexerException, so callers catching the base type also receive creation
		// failures.
		super(message);
	}

	/**
	 * Build Indexer Create Exception originating from general exception
	 *
	 * @param e exception source
	 */
	public IndexerCreateException(Exception e) {
		super(e);
	}

	/**
	 * Build Indexer Create Exception originating from error string Message.
	 * Attache other exception e as chained exceptions
	 *
	 * @param message string message.
	 * @param e       detailed exception.
	 */
	public IndexerCreateException(String message, Exception e) {
		// This overload accepts only an Exception. The Throwable overload below also covers
		// Errors.
		super(message, e);
	}

    /**
     * Build Indexer Create Exception originating from error string Message.
     * Attache other exception e as chained exceptions
     * @param message   string message.
     * @param e detailed exception.
     */
    public  IndexerCreateException(String message, Throwable e) {
        // Takes any Throwable, so Errors raised during index creation can be chained too.
        super(message, e);
    }

}
