/*
 * Checked exception with an optional message, for protocol-level failures.
 */
package com.brimetra.io.exception;

public class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException() {
        super();
    }
}
