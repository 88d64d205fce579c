/*
 * Checked exception with no added state or logic: its two constructors pass a message, or a
 * message and a cause, straight to Exception.
 */
package com.misaria.impl.entrypoint.main.multiprocess.webservice.http.exception;

public class MisaRiaParseRequestException extends Exception {

    public MisaRiaParseRequestException(String message) {
        super(message);
    }

    public MisaRiaParseRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
