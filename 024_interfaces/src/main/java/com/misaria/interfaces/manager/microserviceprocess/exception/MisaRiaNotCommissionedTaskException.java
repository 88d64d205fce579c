/*
 * Subclass of MisaRiaProcessManagerException, so a catch of the parent also catches it; catch this
 * one first to tell a retryable task apart.
 */
package com.misaria.interfaces.manager.microserviceprocess.exception;

/**
 * The process manager could not hand a task to any instance of its microservice; the caller may
 * try the same task again later (the asynchronous entry points retry it up to their probe limit).
 */
public class MisaRiaNotCommissionedTaskException extends MisaRiaProcessManagerException {

    public MisaRiaNotCommissionedTaskException(String message) {
        super(message);
    }

    public MisaRiaNotCommissionedTaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
