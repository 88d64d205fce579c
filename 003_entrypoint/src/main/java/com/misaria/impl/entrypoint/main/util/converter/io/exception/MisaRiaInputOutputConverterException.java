/*
 * Unchecked exception for input and output conversion failures. Callers are not forced to declare
 * it, and an underlying cause can be kept.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.exception;

public class MisaRiaInputOutputConverterException extends RuntimeException {
    public MisaRiaInputOutputConverterException(String msg) {
        super(msg);
    }

    public MisaRiaInputOutputConverterException(Throwable e) {
        super(e);
    }

    public MisaRiaInputOutputConverterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
