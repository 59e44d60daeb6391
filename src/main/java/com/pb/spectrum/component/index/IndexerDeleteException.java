package com.pb.spectrum.component.index;

/**
 * <p/>
 * THe IndexerDeleteException will be thrown when Delete specified indexed
 * document. or there is any delete configuration issue.
 */
public class IndexerDeleteException extends IndexerException {
    /**
     * Build Indexer Delete Exception originating from error string Message
     *
     * @param message string message
     */
    public IndexerDeleteException(String message) {
        // Caught by any handler for IndexerException as well.
        super(message);
    }

    /**
     * Build Indexer Delete Exception originating from general exception
     *
     * @param e exception source
     */
    public IndexerDeleteException(Exception e) {
        super(e);
    }

    /**
     * Build Indexer Delete Exception originating from error string Message.
     * Attache other exception e as chained exceptions
     *
     * @param message string message.
     * @param e       detailed exception.
     */
    public IndexerDeleteException(String message, Exception e) {
        // Kept alongside the Throwable overload. Exception arguments resolve to this more specific
        // constructor.
        super(message, e);
    }

    /**
     * Build Indexer Delete Exception originating from error string Message.
     * Attache other exception e as chained exceptions
     * @param message   string message.
     * @param e detailed exception.
     */
    public  IndexerDeleteException(String message, Throwable e) {
        // Accepts any Throwable, including Errors, as the chained cause.
        super(message, e);
    }
}
