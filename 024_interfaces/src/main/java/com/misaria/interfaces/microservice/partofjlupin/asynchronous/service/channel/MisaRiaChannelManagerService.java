/*
 * Declares the stream-channel operations of the channel service; every call names the channel and,
 * except openStreamChannel, the stream id that opening returned. A producer opens a stream, puts
 * byte arrays on it and closes it, at once or after a delay. A consumer checks
 * isNextElementInStreamChannel, then reads the oldest element either with removal or without it,
 * in which case removeNextResultFromStreamChannel discards it afterwards.
 * getMisaRiaStreamChannelStatus tells a reader whether the stream still exists.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel;

import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.exception.MisaRiaChannelManagerServiceException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.type.MisaRiaStreamChannelStatusType;

/**
 * The remote service of the channel microservice. A producer opens a stream channel in a named
 * channel and puts serialized elements on it; a consumer reads them in the order they were put.
 */
public interface MisaRiaChannelManagerService {

    /**
     * @return the id of the new stream channel
     */
    String openStreamChannel(String channelName) throws MisaRiaChannelManagerServiceException;

    /**
     * Closes at once, unlike closeStreamChannelWithDelay, so use the delayed variant when a
     * consumer may still be reading.
     */
    void closeStreamChannel(String channelName, String streamId) throws MisaRiaChannelManagerServiceException;

    /**
     * Closes the stream channel once the delay has passed, so a consumer can still read it.
     */
    void closeStreamChannelWithDelay(String channelName, String streamId, int delayInMillis) throws MisaRiaChannelManagerServiceException;

    /**
     * STREAM_CHANNEL_NOT_EXISTS when there is no stream channel with this id.
     */
    MisaRiaStreamChannelStatusType getMisaRiaStreamChannelStatus(String channelName, String streamId) throws MisaRiaChannelManagerServiceException;

    /**
     * Adds one serialized element; reads return elements oldest first, so this one lands behind
     * those already put.
     */
    void putResultToStreamChannel(String channelName, String streamId, byte[] result) throws MisaRiaChannelManagerServiceException;

    /**
     * The oldest element, removed from the stream channel.
     */
    byte[] getNextResultWithRemoveFromStreamChannel(String channelName, String streamId) throws MisaRiaChannelManagerServiceException;

    /**
     * The oldest element, left in the stream channel.
     */
    byte[] getNextResultFromStreamChannel(String channelName, String streamId) throws MisaRiaChannelManagerServiceException;

    /**
     * Lets a consumer test before reading, since both read methods take the oldest element.
     */
    Boolean isNextElementInStreamChannel(String channelName, String streamId) throws MisaRiaChannelManagerServiceException;

    void removeNextResultFromStreamChannel(String channelName, String streamId) throws MisaRiaChannelManagerServiceException;
}
