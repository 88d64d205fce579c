/*
 * Checked exception with no behaviour of its own: both constructors only pass a message, or a
 * message and a cause, up to Exception.
 */
package com.misaria.impl.entrypoint.main.multiprocess.webservice.http.exception;

public class MisaRiaHttpException extends Exception {

    public MisaRiaHttpException(String message) {
        super(message);
    }

    public MisaRiaHttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
