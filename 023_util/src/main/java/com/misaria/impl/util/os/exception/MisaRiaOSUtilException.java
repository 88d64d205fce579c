package com.misaria.impl.util.os.exception;

/**
 * Represents an exception which can be thrown during
 * execution any MisaRia operation on OS
 */
public class MisaRiaOSUtilException extends Exception {

    /**
     * constructs proper instance of MisaRiaOSUtilException
     * with message as parameter specified
     *
     * @param message message to set
     */
    public MisaRiaOSUtilException(String message) {
        // Message-only form, used when there is no underlying exception to chain.
        super(message);
    }

    /**
     * constructs proper instance of MisaRiaOSUtilException
     * with message and cause exception passed as parameters
     *
     * @param message message to set
     * @param cause   occurred cause
     */
    public MisaRiaOSUtilException(String message, Throwable cause) {
        // The cause is kept so its stack trace is reported along with the message.
        super(message, cause);
    }

}
