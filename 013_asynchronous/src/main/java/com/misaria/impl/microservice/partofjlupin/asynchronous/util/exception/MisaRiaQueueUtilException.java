/*
 * Checked exception for queue utility failures, with message-only and message-plus-cause
 * constructors.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.util.exception;

/**
 * Thrown when the queue utilities cannot serialize an error result.
 */
public class MisaRiaQueueUtilException extends Exception {

    public MisaRiaQueueUtilException(String message) {
        super(message);
    }

    public MisaRiaQueueUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
