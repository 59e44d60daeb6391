package com.pb.spectrum.component.index;

/**
 * <p/>
 * All Exceptions created by Indexer component.
 */
public class IndexerException extends Exception {
    /**
     * Serial UID of class
     */
    private static final long serialVersionUID = -8523572426920097752L;

    /**
     * Default constructor
     */
    public IndexerException() {
        // Produces an exception with no message and no cause.
        super();
    }

    /**
     * Generate Exception from general System Exception
     *
     * @param e original exception
     */
    public IndexerException(Exception e) {
        // The message becomes the cause's toString, following java.lang.Exception.
        super(e);
    }

    /**
     * Generate Exception from general String Message
     *
     * @param message error message to describe the exception
     */
    public IndexerException(String message) {
        super(message);
    }

    /**
     * Generate Exception from general String Message and original exception.
     *
     * @param message error message to describe the exception
     * @param e       original exception
     */
    public IndexerException(String message, Exception e) {
        // Exception causes resolve here, because this is more specific than the Throwable
        // overload.
        super(message, e);
    }

    /**
     * Generate Exception from general String Message and original exception.
     * (Including the non-standard data)
     * @param message   error message to describe the exception
     * @param e original exception
     */
    public IndexerException(String message, Throwable e) {

        // This is the only constructor that can chain an Error as the cause.
        super(message, e);
    }
}
