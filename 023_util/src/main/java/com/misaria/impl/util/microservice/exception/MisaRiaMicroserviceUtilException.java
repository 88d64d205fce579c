/*
 * Checked exception that MisaRiaMicroserviceUtil throws to wrap a failure while destroying a
 * process, keeping its cause.
 */
package com.misaria.impl.util.microservice.exception;

public class MisaRiaMicroserviceUtilException extends Exception {

    public MisaRiaMicroserviceUtilException(String message) {
        super(message);
    }

    public MisaRiaMicroserviceUtilException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
