/*
 * Checked type for every failure the channel service reports, made from a message alone or with
 * the underlying cause attached.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.exception;

/**
 * Thrown by the channel service: unknown channel, or a failure of its channel manager.
 */
public class MisaRiaChannelManagerServiceException extends Exception {

    public MisaRiaChannelManagerServiceException(String message) {
        super(message);
    }

    public MisaRiaChannelManagerServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
