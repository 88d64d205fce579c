/*
 * Checked type for a missing task result, separate from MisaRiaQueueManagerServiceException so
 * callers can treat it as a case to retry later.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception;

/**
 * Thrown by the queue service when a task has no result yet (or no longer has one).
 */
public class MisaRiaQueueResultNotFoundException extends Exception {

    public MisaRiaQueueResultNotFoundException(String message) {
        super(message);
    }

    public MisaRiaQueueResultNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
