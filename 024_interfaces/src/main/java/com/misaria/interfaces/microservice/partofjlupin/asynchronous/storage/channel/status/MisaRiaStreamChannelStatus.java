/*
 * Immutable, Serializable pair of a status type and its timestamp; changing a status means
 * building a new instance rather than editing this one.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status;

import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.type.MisaRiaStreamChannelStatusType;

import java.io.Serializable;

/**
 * The status of a stream channel and the time it was set, which the garbage manager measures
 * the channel timeout from.
 */
public class MisaRiaStreamChannelStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Milliseconds as the caller supplies them; the constructor stores the value unchecked.
     */
    private long putTimeInMillis;

    private MisaRiaStreamChannelStatusType misaRiaStreamChannelStatusType;

    public MisaRiaStreamChannelStatus(long putTimeInMillis, MisaRiaStreamChannelStatusType misaRiaStreamChannelStatusType) {
        this.putTimeInMillis = putTimeInMillis;
        this.misaRiaStreamChannelStatusType = misaRiaStreamChannelStatusType;
    }

    public long getPutTimeInMillis() {
        return putTimeInMillis;
    }

    public MisaRiaStreamChannelStatusType getMisaRiaStreamChannelStatusType() {
        return misaRiaStreamChannelStatusType;
    }

    @Override
    public String toString() {
        // Shows the type's enum name, for example STREAM_CHANNEL_OPEN, after the timestamp.
        return "MisaRiaStreamChannelStatus{putTimeInMillis=" + putTimeInMillis
                + ", misaRiaStreamChannelStatusType=" + misaRiaStreamChannelStatusType + "}";
    }
}
