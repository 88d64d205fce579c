/*
 * Checked type for a missing task result; it extends Exception directly, so catching
 * MisaRiaQueueManagerException does not catch it and callers must handle it separately.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception;

/**
 * Thrown when a queue manager finds no result for a task id.
 */
public class MisaRiaQueueManagerTaskResultNotFoundException extends Exception {

    public MisaRiaQueueManagerTaskResultNotFoundException(String message) {
        super(message);
    }

    public MisaRiaQueueManagerTaskResultNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
