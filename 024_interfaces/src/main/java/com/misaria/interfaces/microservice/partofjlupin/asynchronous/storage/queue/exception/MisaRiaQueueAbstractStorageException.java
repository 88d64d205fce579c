/*
 * Checked type for general queue-storage failures, made from a message alone or with the
 * underlying cause attached.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception;

/**
 * Thrown when a queue storage cannot save, read, return or remove a task.
 */
public class MisaRiaQueueAbstractStorageException extends Exception {

    public MisaRiaQueueAbstractStorageException(String message) {
        super(message);
    }

    public MisaRiaQueueAbstractStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
