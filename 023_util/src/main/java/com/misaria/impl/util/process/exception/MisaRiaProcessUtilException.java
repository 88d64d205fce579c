package com.misaria.impl.util.process.exception;

/**
 * Represents an exception which can be thrown during
 * execution any MisaRia operation on Process
 */
public class MisaRiaProcessUtilException extends Exception {

    /**
     * constructs proper instance of MisaRiaProcessUtilException
     * with message as parameter specified
     *
     * @param message message to set
     */
    public MisaRiaProcessUtilException(String message) {
        // Used for validation failures that have no underlying cause.
        super(message);
    }

    /**
     * constructs proper instance of MisaRiaProcessUtilException
     * with message and cause exception passed as parameters
     *
     * @param message message to set
     * @param cause   occurred cause
     */
    public MisaRiaProcessUtilException(String message, Throwable cause) {
        // The cause is chained so the failing command's original error keeps its stack trace.
        super(message, cause);
    }

}
