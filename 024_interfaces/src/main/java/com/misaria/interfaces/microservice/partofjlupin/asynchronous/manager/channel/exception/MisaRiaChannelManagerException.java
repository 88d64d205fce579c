/*
 * Gives channel-manager failures their own checked type, made from a message alone or with the
 * underlying cause, whose stack trace then stays attached.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.channel.exception;

/**
 * Thrown when a channel manager cannot start, stop or work on a stream channel.
 */
public class MisaRiaChannelManagerException extends Exception {

    public MisaRiaChannelManagerException(String message) {
        super(message);
    }

    public MisaRiaChannelManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
