/*
 * Immutable, Serializable pair tying a stream id to its status; this is the unit a channel storage
 * saves and returns.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.stream;

import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.MisaRiaStreamChannelStatus;

import java.io.Serializable;

/**
 * One stream channel of a channel storage: its id and its status.
 */
public class MisaRiaStreamChannel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String streamId;

    /**
     * There is no setter, so replacing the status means creating a new MisaRiaStreamChannel.
     */
    private MisaRiaStreamChannelStatus misaRiaStreamChannelStatus;

    public MisaRiaStreamChannel(String streamId, MisaRiaStreamChannelStatus misaRiaStreamChannelStatus) {
        this.streamId = streamId;
        this.misaRiaStreamChannelStatus = misaRiaStreamChannelStatus;
    }

    public String getStreamId() {
        return streamId;
    }

    public MisaRiaStreamChannelStatus getMisaRiaStreamChannelStatus() {
        return misaRiaStreamChannelStatus;
    }

    @Override
    public String toString() {
        // Nests the status's own toString, so one line shows id, status type and timestamp.
        return "MisaRiaStreamChannel{streamId=" + streamId + ", misaRiaStreamChannelStatus=" + misaRiaStreamChannelStatus + "}";
    }
}
