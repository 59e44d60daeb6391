/*
 * Checked exception carrying only a message, with no cause attached.
 */
package com.pb.spectrum.component.index.runtime;

public class IndexRuntimeException extends Exception {
    public IndexRuntimeException(String message) {
        super(message);
    }
}
