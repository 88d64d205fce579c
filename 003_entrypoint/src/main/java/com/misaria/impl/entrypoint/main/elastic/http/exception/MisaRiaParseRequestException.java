/*
 * Checked exception for request-parsing failures, carrying a message and optionally the underlying
 * cause.
 */
package com.misaria.impl.entrypoint.main.elastic.http.exception;

public class MisaRiaParseRequestException extends Exception {

    public MisaRiaParseRequestException(String message) {
        super(message);
    }

    public MisaRiaParseRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
