package com.misaria.impl.util.thread.exception;

/**
 * {@link RuntimeException} thrown when a thread activity manager cannot start,
 * setup or perform some activity.
 */
public class MisaRiaThreadActivityManagerException extends RuntimeException {

    public MisaRiaThreadActivityManagerException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is preserved.
     */
    public MisaRiaThreadActivityManagerException(String message, Throwable cause) {
        super(message, cause);
    }

}
