/*
 * Checked type for a missing task status, carrying a message and, when one exists, the underlying
 * cause.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception;

/**
 * Thrown when a queue storage holds no status for a task id. Not a subclass of
 * MisaRiaQueueAbstractStorageException: callers catch both in one multi-catch.
 */
public class MisaRiaQueueAbstractStorageTaskStatusNotFoundException extends Exception {

    public MisaRiaQueueAbstractStorageTaskStatusNotFoundException(String message) {
        super(message);
    }

    public MisaRiaQueueAbstractStorageTaskStatusNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
