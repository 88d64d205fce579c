/*
 * Checked type for a missing result; it extends Exception directly, so catching
 * MisaRiaQueueAbstractStorageException does not cover it.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception;

/**
 * Thrown when a queue storage holds no result for a task id (not there yet, or already removed).
 */
public class MisaRiaQueueAbstractStorageTaskResultNotFoundException extends Exception {

    public MisaRiaQueueAbstractStorageTaskResultNotFoundException(String message) {
        super(message);
    }

    public MisaRiaQueueAbstractStorageTaskResultNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
