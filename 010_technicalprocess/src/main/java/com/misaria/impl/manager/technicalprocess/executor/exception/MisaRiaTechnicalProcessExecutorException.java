/*
 * Checked exception raised by the technical process executors, carrying a message and optionally
 * the underlying cause.
 */
package com.misaria.impl.manager.technicalprocess.executor.exception;

public class MisaRiaTechnicalProcessExecutorException extends Exception {

    public MisaRiaTechnicalProcessExecutorException(String message) {
        super(message);
    }

    public MisaRiaTechnicalProcessExecutorException(String message, Throwable cause) {
        super(message, cause);
    }
}
