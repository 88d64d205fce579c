/*
 * Checked exception with a message and an optional cause, thrown when publishing a task to all
 * subscribers fails.
 */
package com.misaria.impl.client.util.publisher.exception;

public class MisaRiaClientPublisherUtilException extends Exception {

    public MisaRiaClientPublisherUtilException(String message) {
        super(message);
    }

    public MisaRiaClientPublisherUtilException(String message, Throwable cause) {
        super(message, cause);
    }

}
