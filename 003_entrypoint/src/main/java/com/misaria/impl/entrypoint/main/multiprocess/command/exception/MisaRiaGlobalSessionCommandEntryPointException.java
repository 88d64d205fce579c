/*
 * Checked exception for failures in the global session command entry point, carrying a message and
 * optionally the underlying cause.
 */
package com.misaria.impl.entrypoint.main.multiprocess.command.exception;

/**
 * exception for global session command entry point
 */
public class MisaRiaGlobalSessionCommandEntryPointException extends Exception {
    public MisaRiaGlobalSessionCommandEntryPointException(String message) {
        super(message);
    }

    public MisaRiaGlobalSessionCommandEntryPointException(String message, Throwable cause) {
        super(message, cause);
    }
}
