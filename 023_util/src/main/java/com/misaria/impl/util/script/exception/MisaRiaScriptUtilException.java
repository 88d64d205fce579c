package com.misaria.impl.util.script.exception;

/**
 * Thrown when a microservice availability script can not be evaluated.
 */
public class MisaRiaScriptUtilException extends Exception {

    public MisaRiaScriptUtilException(String message) {
        super(message);
    }

    public MisaRiaScriptUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
