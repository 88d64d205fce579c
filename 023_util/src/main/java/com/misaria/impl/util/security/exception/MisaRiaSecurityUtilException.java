/*
 * Checked exception that carries a message and, optionally, the underlying cause as a Throwable.
 */
package com.misaria.impl.util.security.exception;

public class MisaRiaSecurityUtilException extends Exception {

    public MisaRiaSecurityUtilException(String message) {
        super(message);
    }

    public MisaRiaSecurityUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
