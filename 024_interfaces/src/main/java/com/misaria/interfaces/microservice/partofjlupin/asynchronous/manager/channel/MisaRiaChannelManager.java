/*
 * Contract for one channel's store of stream channels, keyed by stream id. A producer opens a
 * stream with saveStreamChannel and adds results with putResultToStreamChannel. A consumer checks
 * isNextElementInStreamChannel, reads with getNextResultFromStreamChannel and then calls
 * removeNextResultFromStreamChannel, because reading alone does not advance the stream. Every
 * operation except isStarted reports failure through MisaRiaChannelManagerException.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.channel;

import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.channel.exception.MisaRiaChannelManagerException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.type.MisaRiaStreamChannelStatusType;

/**
 * Runs one channel: keeps its stream channels in a storage, removes them on request (at once
 * or after a delay) and, through a garbage manager, when they or their elements time out.
 */
public interface MisaRiaChannelManager {

    boolean isStarted();

    void start() throws MisaRiaChannelManagerException;

    void stop() throws MisaRiaChannelManagerException;

    /**
     * Opens a stream channel under the given id.
     */
    void saveStreamChannel(String streamId) throws MisaRiaChannelManagerException;

    void removeStreamChannelImmediately(String streamId) throws MisaRiaChannelManagerException;

    /**
     * delayInMillis is an int, so the longest delay is 2147483647 ms, about 24.8 days.
     */
    void removeStreamChannelWithDelay(String streamId, int delayInMillis) throws MisaRiaChannelManagerException;

    /**
     * The state of a stream channel; STREAM_CHANNEL_NOT_EXISTS when there is none with this id.
     */
    MisaRiaStreamChannelStatusType getMisaRiaStreamChannelStatusType(String streamId) throws MisaRiaChannelManagerException;

    /**
     * Results are raw bytes, so encoding and decoding are left to the producer and the consumer.
     */
    void putResultToStreamChannel(String streamId, byte[] result) throws MisaRiaChannelManagerException;

    /**
     * The content of the oldest element, left in place.
     */
    byte[] getNextResultFromStreamChannel(String streamId) throws MisaRiaChannelManagerException;

    void removeNextResultFromStreamChannel(String streamId) throws MisaRiaChannelManagerException;

    /**
     * Returns a Boolean object rather than boolean, so check for null before unboxing.
     */
    Boolean isNextElementInStreamChannel(String streamId) throws MisaRiaChannelManagerException;
}
