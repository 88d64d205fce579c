package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.exception;

/**
 * Thrown when a channel storage cannot save, read or remove a stream channel or its elements.
 */
public class MisaRiaChannelAbstractStorageException extends Exception {

    public MisaRiaChannelAbstractStorageException(String message) {
        super(message);
    }

    public MisaRiaChannelAbstractStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
