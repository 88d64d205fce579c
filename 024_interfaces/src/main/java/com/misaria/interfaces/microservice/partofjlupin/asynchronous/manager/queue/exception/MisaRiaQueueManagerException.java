/*
 * Gives queue-manager failures their own checked type, made from a message alone or with the
 * underlying cause, which then stays attached.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception;

/**
 * Thrown when a queue manager cannot start, stop, save a task or change its status or result.
 */
public class MisaRiaQueueManagerException extends Exception {

    public MisaRiaQueueManagerException(String message) {
        super(message);
    }

    public MisaRiaQueueManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
