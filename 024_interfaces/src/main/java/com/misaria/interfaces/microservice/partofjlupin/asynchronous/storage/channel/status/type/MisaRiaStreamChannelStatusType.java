/*
 * Only two states, so a closed, expired or never-opened stream all report the same value.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.type;

/**
 * The state of a stream channel as reported to clients: open, or absent (never opened, closed
 * or expired).
 */
public enum MisaRiaStreamChannelStatusType {
    STREAM_CHANNEL_OPEN,
    STREAM_CHANNEL_NOT_EXISTS
}
