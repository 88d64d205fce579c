/*
 * Keeps stream channels and their pending elements in memory, keyed by channel id. Two concurrent
 * maps share the same keys: one holds each channel's descriptor, the other a FIFO queue of its
 * elements. start must run before any other call because it creates both maps. Saving a channel
 * creates an empty queue; elements are then appended at the tail, read from the head without
 * removal, and dropped either from the head or by element id. Element operations throw the storage
 * exception when the channel id has no queue.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.storage.channel.impl.memory;

import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.MisaRiaChannelAbstractStorage;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.element.MisaRiaStreamChannelElement;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.exception.MisaRiaChannelAbstractStorageException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.stream.MisaRiaStreamChannel;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MisaRiaMemoryChannelStorageImpl extends MisaRiaChannelAbstractStorage {

	/**
	 * Channel descriptors by id; null until start has run.
	 */
	private ConcurrentHashMap<String, MisaRiaStreamChannel> streamChannelMap;

	/**
	 * Per-channel element queues; the presence of a key is what element operations treat as an
	 * open channel.
	 */
	private ConcurrentHashMap<String, LinkedBlockingQueue<MisaRiaStreamChannelElement>> streamChannelElementsMap;

	@Override
	public void start() {
		// New maps on every start, so a restart discards anything held before.
		this.streamChannelMap = new ConcurrentHashMap<>();
		this.streamChannelElementsMap = new ConcurrentHashMap<>();
	}

	@Override
	public void stop() {
		// The maps are emptied, not discarded, so later element calls throw the incorrect-state
		// exception instead of failing on null.
		this.streamChannelMap.clear();
		this.streamChannelElementsMap.clear();
	}

	@Override
	public void saveStreamChannel(String channelId, MisaRiaStreamChannel misaRiaStreamChannel)
			throws MisaRiaChannelAbstractStorageException {
		streamChannelMap.put(channelId, misaRiaStreamChannel);
		// Saving an existing id replaces its queue with a new empty one, dropping any pending
		// elements.
		streamChannelElementsMap.put(channelId, new LinkedBlockingQueue<>());
	}

	@Override
	public void removeStreamChannel(String channelId) throws MisaRiaChannelAbstractStorageException {
		streamChannelMap.remove(channelId);
		LinkedBlockingQueue linkedBlockingQueue = streamChannelElementsMap.get(channelId);
		if(linkedBlockingQueue != null){
			// Emptied before removal so any other holder of this queue reference sees no elements.
			linkedBlockingQueue.clear();
		}
		streamChannelElementsMap.remove(channelId);
	}

	@Override
	public void putNextStreamChannelElement(String channelId, MisaRiaStreamChannelElement misaRiaStreamChannelElement)
			throws MisaRiaChannelAbstractStorageException {

		// A missing key means the channel was never saved or has been removed.
		if (!streamChannelElementsMap.containsKey(channelId)) {
			throw new MisaRiaChannelAbstractStorageException("streamchannel:" + channelId
					+ " is in incorrect state, probably it is not open or has already been closed");
		}

		LinkedBlockingQueue<MisaRiaStreamChannelElement> elementsQueue = streamChannelElementsMap.get(channelId);
		if (elementsQueue != null) {

			try {
				// The queue is built with the no-argument constructor and so has no practical
				// capacity limit; put waits only in theory, and the failure path here is
				// interruption.
				elementsQueue.put(misaRiaStreamChannelElement);
			} catch (InterruptedException e) {
				throw new MisaRiaChannelAbstractStorageException(
						"an error occurred during putting element in streamchannel:" + channelId + " caused by:", e);
			}

		} else {

			throw new MisaRiaChannelAbstractStorageException("list for elements was not initialized for streamchannel:"
					+ channelId);
		}

	}

	@Override
	public MisaRiaStreamChannel getMisaRiaStreamChannel(String channelId) throws MisaRiaChannelAbstractStorageException {
		// Unknown ids yield null rather than an exception, unlike the element methods.
		if (!streamChannelMap.containsKey(channelId)) {
			return null;
		} else {
			return streamChannelMap.get(channelId);
		}
	}

	@Override
	public void removeNextStreamChannelElement(String channelId) throws MisaRiaChannelAbstractStorageException {

		if (!streamChannelElementsMap.containsKey(channelId)) {
			throw new MisaRiaChannelAbstractStorageException("streamchannel:" + channelId
					+ " is in incorrect state, probably it is not open or has already been closed");
		}

		LinkedBlockingQueue<MisaRiaStreamChannelElement> elementsQueue = streamChannelElementsMap.get(channelId);
		// An empty queue makes this a no-op rather than an error.
		if ((elementsQueue != null) && (elementsQueue.size() > 0)) {
			elementsQueue.poll();
		}
	}

	@Override
	public void removeStreamChannelElement(String channelId, String elementId)
			throws MisaRiaChannelAbstractStorageException {

		if (!streamChannelElementsMap.containsKey(channelId)) {
			throw new MisaRiaChannelAbstractStorageException("streamchannel:" + channelId
					+ " is in incorrect state, probably it is not open or has already been closed");
		}

		LinkedBlockingQueue<MisaRiaStreamChannelElement> elementsQueue = streamChannelElementsMap.get(channelId);
		if ((elementsQueue != null) && (elementsQueue.size() > 0)) {

			// Only the first match is removed; for a queue holding ids [a, b, a], removing "a"
			// leaves [b, a].
			for (MisaRiaStreamChannelElement j : elementsQueue) {
				if (j.getElementId().equals(elementId)) {
					elementsQueue.remove(j);
					break;
				}
			}

		}
	}

	@Override
	public MisaRiaStreamChannelElement getNextStreamChannelElement(String channelId)
			throws MisaRiaChannelAbstractStorageException {

		if (!streamChannelElementsMap.containsKey(channelId)) {
			throw new MisaRiaChannelAbstractStorageException("streamchannel:" + channelId
					+ " is in incorrect state, probably it is not open or has already been closed");
		}

		LinkedBlockingQueue<MisaRiaStreamChannelElement> elementsQueue = streamChannelElementsMap.get(channelId);
		if ((elementsQueue != null) && (elementsQueue.size() > 0)) {
			// peek leaves the head in place, so repeated calls return the same element until
			// removeNextStreamChannelElement advances the queue.
			return elementsQueue.peek();
		} else {
			// Empty queues throw here, so callers can check isNextStreamChannelElement first.
			throw new MisaRiaChannelAbstractStorageException("can not find any element in streamchannel:" + channelId);
		}
	}

	@Override
	public Map<String, MisaRiaStreamChannel> getStreamChannelMap() {
		// Copy into a new map so callers cannot change the stored channels through the result.
		Map localTempMap = new HashMap<>();
		localTempMap.putAll(streamChannelMap);
		return localTempMap;
	}

	@Override
	public List<MisaRiaStreamChannelElement> getStreamChannelElements(String channelId)
			throws MisaRiaChannelAbstractStorageException {

		if (!streamChannelElementsMap.containsKey(channelId)) {
			throw new MisaRiaChannelAbstractStorageException("streamchannel:" + channelId
					+ " is in incorrect state, probably it is not open or has already been closed");
		}

		LinkedBlockingQueue<MisaRiaStreamChannelElement> elementsQueue = streamChannelElementsMap.get(channelId);
		// Snapshot list in queue order, head first; later puts or removals do not change it.
		List tempList = new LinkedList<>();
		tempList.addAll(elementsQueue);

		return tempList;
	}

	@Override
	public Boolean isNextStreamChannelElement(String channelId) throws MisaRiaChannelAbstractStorageException {

		if (!streamChannelElementsMap.containsKey(channelId)) {
			throw new MisaRiaChannelAbstractStorageException("streamchannel:" + channelId
					+ " is in incorrect state, probably it is not open or has already been closed");
		}

		LinkedBlockingQueue<MisaRiaStreamChannelElement> elementsQueue = streamChannelElementsMap.get(channelId);
		// Reports only whether the queue holds an element right now; it does not wait for one.
		if (elementsQueue.size() > 0) {
			return true;
		}

		return false;
	}

}
