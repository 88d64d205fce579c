package com.misaria.impl.balancer.exception;

/**
 * This class is exception used in case when communication with microservice ant the server was corrupted
 *
 */
public class MisaRiaCommunicationWithMicroserviceException extends Exception {

    /**
     * Checked exception, so callers must catch or declare it; no unchecked path.
     */
    public MisaRiaCommunicationWithMicroserviceException(String message) {
        super(message);
    }

    public MisaRiaCommunicationWithMicroserviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
