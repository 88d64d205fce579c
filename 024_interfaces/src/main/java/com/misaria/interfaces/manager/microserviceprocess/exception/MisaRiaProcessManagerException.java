/*
 * Checked base exception of the process manager, with a message-only constructor and a
 * message-with-cause constructor; MisaRiaNotCommissionedTaskException extends it.
 */
package com.misaria.interfaces.manager.microserviceprocess.exception;

/**
 * Thrown when the microservice process manager cannot start or stop, finds a port defined twice,
 * or cannot get an answer from a running microservice.
 */
public class MisaRiaProcessManagerException extends Exception {

    public MisaRiaProcessManagerException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure reachable through getCause.
     */
    public MisaRiaProcessManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
