package com.pb.spectrum.component.index;

/**
 * <p/>
 * THe IndexerUpdateException will be thrown when update specified indexed
 * document.
 */
public class IndexerUpdateException extends IndexerException {
    /**
     * Build Indexer Update Exception originating from error string Message
     *
     * @param message string message
     */
    public IndexerUpdateException(String message) {
        // Subclass of IndexerException, so generic indexer handlers also catch update failures.
        super(message);
    }

    /**
     * Build Indexer Update Exception originating from general exception
     *
     * @param e exception source
     */
    public IndexerUpdateException(Exception e) {
        super(e);
    }

    /**
     * Build Indexer Update Exception originating from error string Message.
     * Attache other exception e as chained exceptions
     *
     * @param message string message.
     * @param e       detailed exception.
     */
    public IndexerUpdateException(String message, Exception e) {
        // Exception causes bind here rather than to the Throwable overload.
        super(message, e);
    }

    /**
     * Build Indexer Update Exception originating from error string Message.
     * Attache other exception e as chained exceptions
     * @param message   string message.
     * @param e detailed exception.
     */
    public  IndexerUpdateException(String message, Throwable e) {
        // Allows non-Exception throwables, such as Errors, as the chained cause.
        super(message, e);
    }
}
