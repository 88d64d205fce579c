/*
 * Checked exception for container failures, with or without the underlying cause.
 */
package com.misaria.interfaces.container.application.exception;

/**
 * The application container could not start, stop or give a bean.
 */
public class MisaRiaApplicationContainerException extends Exception {

    public MisaRiaApplicationContainerException(String message) {
        super(message);
    }

    /**
     * Keeps the original failure as the cause, so its stack trace stays reachable.
     */
    public MisaRiaApplicationContainerException(String message, Throwable cause) {
        super(message, cause);
    }
}
