/*
 * Checked exception for memory utility failures, carrying a message and optionally the underlying
 * cause.
 */
package com.misaria.impl.util.memory.exception;

public class MisaRiaMemoryUtilException extends Exception {

    public MisaRiaMemoryUtilException(String message) {
        super(message);
    }

    public MisaRiaMemoryUtilException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
