/*
 * Checked type for a missing task status; it extends Exception directly, so a catch of
 * MisaRiaQueueManagerException misses it and it needs its own handler.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception;

/**
 * Thrown when a queue manager finds no status for a task id.
 */
public class MisaRiaQueueManagerTaskStatusNotFoundException extends Exception {

    public MisaRiaQueueManagerTaskStatusNotFoundException(String message) {
        super(message);
    }

    public MisaRiaQueueManagerTaskStatusNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
