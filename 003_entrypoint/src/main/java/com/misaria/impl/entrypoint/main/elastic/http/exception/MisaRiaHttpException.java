/*
 * Checked exception carrying a message and, optionally, the Throwable that caused it.
 */
package com.misaria.impl.entrypoint.main.elastic.http.exception;

public class MisaRiaHttpException extends Exception {

    public MisaRiaHttpException(String message) {
        super(message);
    }

    public MisaRiaHttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
