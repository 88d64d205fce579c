package com.misaria.impl.balancer.exception;

/**
 * This class is exception used when it is impossible to connect to specific server
 *
 */
public class MisaRiaNoAvailableServerToConnectException extends Exception {

    public MisaRiaNoAvailableServerToConnectException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as cause so its stack trace stays attached.
     */
    public MisaRiaNoAvailableServerToConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
