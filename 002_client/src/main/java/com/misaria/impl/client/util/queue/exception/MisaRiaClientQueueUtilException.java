/*
 * Checked exception that a result manager passes to a waiting function's onError when a task's
 * result times out or cannot be read.
 */
package com.misaria.impl.client.util.queue.exception;

/**
 * Checked exception of the client queue utilities: a task could not be put, or its result did not
 * come.
 */
public class MisaRiaClientQueueUtilException extends Exception {

    public MisaRiaClientQueueUtilException(String message) {
        super(message);
    }

    public MisaRiaClientQueueUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
