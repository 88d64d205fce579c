/*
 * Checked exception for a remote call that cannot be set up; the two-argument form keeps the
 * underlying cause in the stack trace.
 */
package com.misaria.interfaces.processor.exception;

/**
 * A remote call could not be run: no input, no service or method name, no exception handler.
 */
public class MisaRiaServiceProcessorException extends Exception {

    public MisaRiaServiceProcessorException(String message) {
        super(message);
    }

    public MisaRiaServiceProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
