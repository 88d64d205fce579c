/*
 * Checked exception with only a message, so every caller of an inner call must declare or catch
 * it.
 */
package com.misaria.interfaces.processor.exception;

/**
 * An inner call could not be run: no service context, no such bean, no method name.
 */
public class MisaRiaInnerServiceProcessorException extends Exception {

    public MisaRiaInnerServiceProcessorException(String message) {
        super(message);
    }
}
