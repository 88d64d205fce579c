/*
 * A checked exception carrying a message, with or without the throwable that caused it.
 */
package com.misaria.interfaces.server.exception;

public class MisaRiaServerException extends Exception {

    public MisaRiaServerException(String message) {
        super(message);
    }

    public MisaRiaServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
