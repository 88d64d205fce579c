/*
 * Checked exception for a delegation that failed, optionally wrapping the underlying cause.
 */
package com.misaria.interfaces.client.delegator.exception;

/**
 * A delegator could not carry a request or bring back its answer.
 */
public class MisaRiaDelegatorException extends Exception {

    public MisaRiaDelegatorException(String message) {
        super(message);
    }

    public MisaRiaDelegatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
