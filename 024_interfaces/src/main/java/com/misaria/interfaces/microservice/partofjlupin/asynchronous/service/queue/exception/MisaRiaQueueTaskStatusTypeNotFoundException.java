/*
 * Checked type for a missing task status; it extends Exception directly, so catching the service
 * exception does not cover it.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception;

/**
 * Thrown by the queue service when a task has no status.
 */
public class MisaRiaQueueTaskStatusTypeNotFoundException extends Exception {

    public MisaRiaQueueTaskStatusTypeNotFoundException(String message) {
        super(message);
    }

    public MisaRiaQueueTaskStatusTypeNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
