/*
 * Defines the contract of a channel storage as abstract methods, with start and stop around
 * per-stream operations keyed by a channelId string. A stream is stored as a MisaRiaStreamChannel
 * with its status, and its elements form a queue read from the head: getNextStreamChannelElement
 * peeks, removeNextStreamChannelElement pops and isNextStreamChannelElement tests.
 * getStreamChannelMap and getStreamChannelElements return snapshots, which a sweep can walk while
 * calling removeStreamChannel or removeStreamChannelElement on entries it wants gone.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel;

import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.element.MisaRiaStreamChannelElement;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.exception.MisaRiaChannelAbstractStorageException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.stream.MisaRiaStreamChannel;

import java.util.List;
import java.util.Map;

/**
 * Where one channel keeps its stream channels, each with a FIFO of elements. The channel
 * manager creates an implementation by reflection through its public no-argument constructor,
 * then calls start() before anything else.
 */
public abstract class MisaRiaChannelAbstractStorage {

    /**
     * Empty, so all setup belongs in start(); a subclass that declares other constructors must
     * still keep a public no-argument one.
     */
    public MisaRiaChannelAbstractStorage() {
    }

    public abstract void start() throws MisaRiaChannelAbstractStorageException;

    public abstract void stop() throws MisaRiaChannelAbstractStorageException;

    /**
     * Stores the stream channel under the id that the other methods use to look it up.
     */
    public abstract void saveStreamChannel(String channelId, MisaRiaStreamChannel misaRiaStreamChannel) throws MisaRiaChannelAbstractStorageException;

    public abstract void removeStreamChannel(String channelId) throws MisaRiaChannelAbstractStorageException;

    /**
     * Appends at the tail, so getNextStreamChannelElement keeps returning the earlier elements
     * first.
     */
    public abstract void putNextStreamChannelElement(String channelId, MisaRiaStreamChannelElement misaRiaStreamChannelElement) throws MisaRiaChannelAbstractStorageException;

    /**
     * @return the stream channel, or null when there is none with this id
     */
    public abstract MisaRiaStreamChannel getMisaRiaStreamChannel(String channelId) throws MisaRiaChannelAbstractStorageException;

    /**
     * Removes the oldest element; does nothing when there is none.
     */
    public abstract void removeNextStreamChannelElement(String channelId) throws MisaRiaChannelAbstractStorageException;

    /**
     * Removes one element by its own elementId wherever it sits, unlike
     * removeNextStreamChannelElement, which takes only the head.
     */
    public abstract void removeStreamChannelElement(String channelId, String elementId) throws MisaRiaChannelAbstractStorageException;

    /**
     * The oldest element, left in place.
     */
    public abstract MisaRiaStreamChannelElement getNextStreamChannelElement(String channelId) throws MisaRiaChannelAbstractStorageException;

    /**
     * A copy of all stream channels, by id.
     */
    public abstract Map<String, MisaRiaStreamChannel> getStreamChannelMap() throws MisaRiaChannelAbstractStorageException;

    /**
     * A copy of the elements of a stream channel, oldest first.
     */
    public abstract List<MisaRiaStreamChannelElement> getStreamChannelElements(String channelId) throws MisaRiaChannelAbstractStorageException;

    /**
     * True when getNextStreamChannelElement has an element to return.
     */
    public abstract Boolean isNextStreamChannelElement(String channelId) throws MisaRiaChannelAbstractStorageException;
}
