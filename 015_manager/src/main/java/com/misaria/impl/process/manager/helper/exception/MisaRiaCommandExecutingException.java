/*
 * Checked exception carrying a message and an optional cause, with no state of its own.
 */
package com.misaria.impl.process.manager.helper.exception;

public class MisaRiaCommandExecutingException extends Exception {

    public MisaRiaCommandExecutingException(String message) {
        super(message);
    }

    public MisaRiaCommandExecutingException(String message, Throwable cause) {
        super(message, cause);
    }

}
