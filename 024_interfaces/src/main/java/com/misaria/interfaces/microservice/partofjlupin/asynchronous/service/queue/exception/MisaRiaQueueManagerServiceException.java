/*
 * Checked type for failures of the queue service, made from a message alone or with the underlying
 * cause kept attached.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception;

/**
 * Thrown by the queue service: unknown queue, wrong arguments, or a failure of the queue manager.
 */
public class MisaRiaQueueManagerServiceException extends Exception {

    public MisaRiaQueueManagerServiceException(String message) {
        super(message);
    }

    public MisaRiaQueueManagerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
