/*
 * Checked failure of a serialization strategy; its only constructor requires both a message and
 * the throwable that caused it.
 */
package com.misaria.interfaces.entrypoint.strategy.serialization.exception;

/**
 * Packing or unpacking an input parameter in an entry point serialization strategy failed.
 */
public class MisaRiaEntryPointSerializationStrategyException extends Exception {

    private static final long serialVersionUID = 1L;

    public MisaRiaEntryPointSerializationStrategyException(String message, Throwable cause) {
        super(message, cause);
    }
}
