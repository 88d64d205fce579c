/*
 * Turns a remote stream channel into a lazily read Iterable on the client side: nothing is fetched
 * until hasNext or next is called, and each of those calls goes to MisaRiaChannelManagerService.
 * hasNext checks the channel status and then polls for a next element until a timeout, while next
 * fetches the element as bytes, optionally removing it from the stream channel, and deserializes
 * it with the configured serializer. Every iterator() call gives an independent iterator over the
 * same channel name and stream channel id, and next does not call hasNext itself, so callers are
 * expected to call hasNext first.
 */
package com.misaria.impl.client.util.channel;

import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.MisaRiaChannelManagerService;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.type.MisaRiaStreamChannelStatusType;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Produces Iterable to iterate by streamchannel on client side.
 */
public class MisaRiaClientChannelIterableProducer {

    private MisaRiaChannelManagerService misaRiaChannelManagerService;

    private MisaRiaSerializer misaRiaSerializer;

    /**
     * Chooses in next between the remove and the non-remove fetch from the stream channel.
     */
    private boolean removesElementAfterGetting;

    public MisaRiaClientChannelIterableProducer(MisaRiaChannelManagerService misaRiaChannelManagerService,
        MisaRiaSerializer misaRiaSerializer, boolean removesElementAfterGetting) {
        this.misaRiaChannelManagerService = misaRiaChannelManagerService;
        this.misaRiaSerializer = misaRiaSerializer;
        this.removesElementAfterGetting = removesElementAfterGetting;
    }

    /**
     * Defaults to the shared FST serializer instance and to removing each element once it is read.
     */
    public MisaRiaClientChannelIterableProducer(MisaRiaChannelManagerService misaRiaChannelManagerService) {
        this.misaRiaChannelManagerService = misaRiaChannelManagerService;
        this.misaRiaSerializer = MisaRiaFSTSerializerImpl.getInstance();
        this.removesElementAfterGetting = true;
    }

    /**
     * The two waits are not checked here; a null value only fails inside hasNext, where unboxing
     * throws and the catch turns it into an IllegalStateException.
     */
    public Iterable produceChannelIterable(Long howLongWaitForNextElementInMilliseconds,
        Long waitTimeBetweenCheckingNextElementInMilliseconds,
        String channelName, String streamChannelId) {

        return new ChannelIterable(howLongWaitForNextElementInMilliseconds,
                waitTimeBetweenCheckingNextElementInMilliseconds, channelName, streamChannelId);
    }

    /**
     *
     * @param channelName
     * @param streamChannelId
     * @return Iterable. The default wait time is fixed: the Iterator while
     *         checking next element if it exists wait max 10000 ms and between
     *         checking time is 1000 ms.
     */
    public Iterable produceChannelIterable(String channelName, String streamChannelId) {

        return new ChannelIterable(10000L, 1000L, channelName, streamChannelId);
    }

    /**
     * Checks the names once at construction so that every iterator created from it has non-null
     * channel coordinates.
     */
    private class ChannelIterable implements Iterable {

        private Long howLongWaitForNextElementInMilliseconds;

        private Long waitTimeBetweenCheckingNextElement;

        private String channelName;

        private String streamChannelId;

        public ChannelIterable(Long howLongWaitForNextElementInMilliseconds,
            Long waitTimeBetweenCheckingNextElement,
            String channelName, String streamChannelId) {

            if (channelName == null) {
                throw new IllegalArgumentException("channel name can not be null");
            }
            if (streamChannelId == null) {
                throw new IllegalArgumentException("streamChannelId can not be null");
            }
            this.howLongWaitForNextElementInMilliseconds = howLongWaitForNextElementInMilliseconds;
            this.waitTimeBetweenCheckingNextElement = waitTimeBetweenCheckingNextElement;
            this.channelName = channelName;
            this.streamChannelId = streamChannelId;
        }

        @Override
        public Iterator iterator() {

            // A new iterator per call means each for-each loop waits and polls on its own, though
            // all of them read the same remote stream channel.
            return new ChannelIterator(howLongWaitForNextElementInMilliseconds, waitTimeBetweenCheckingNextElement,
                    channelName, streamChannelId);
        }

    }

    private class ChannelIterator implements Iterator {

        private Long howLongWaitForNextElementInMilliseconds;

        private Long waitTimeBetweenCheckingNextElement;

        private String channelName;

        private String streamChannelId;

        /**
         * Capacity one and nothing in this class ever adds to it, so poll always waits the full
         * timeout and returns null, acting as an interruptible sleep between checks.
         */
        private BlockingQueue queue;

        public ChannelIterator(Long howLongWaitForNextElementInMilliseconds, Long waitTimeBetweenCheckingNextElement,
            String channelName, String streamChannelId) {
            this.howLongWaitForNextElementInMilliseconds = howLongWaitForNextElementInMilliseconds;
            this.waitTimeBetweenCheckingNextElement = waitTimeBetweenCheckingNextElement;
            this.channelName = channelName;
            this.streamChannelId = streamChannelId;
            this.queue = new ArrayBlockingQueue(1);
        }

        @Override
        public boolean hasNext() {
            MisaRiaStreamChannelStatusType misaRiaStreamChannelStatusType = null;

            try {

                // The first status read rejects a missing or non-open stream channel with an
                // exception, unlike the reads inside the loop below, which end the iteration
                // quietly.
                misaRiaStreamChannelStatusType = misaRiaChannelManagerService.getMisaRiaStreamChannelStatus(channelName,
                        streamChannelId);

                // A null status at this point skips the whole wait and falls through to return
                // false at the end.
                if (misaRiaStreamChannelStatusType != null) {

                    if (misaRiaStreamChannelStatusType.equals(MisaRiaStreamChannelStatusType.STREAM_CHANNEL_NOT_EXISTS)) {
                        throw new IllegalStateException(
                                "streamchannel id:" + streamChannelId
                                        + " does not exists, probably it is not open or has already been closed");
                    }

                    if (!misaRiaStreamChannelStatusType.equals(MisaRiaStreamChannelStatusType.STREAM_CHANNEL_OPEN)) {
                        throw new IllegalStateException("streamchannel id:" + streamChannelId
                                + " is not in proper state:"
                                + MisaRiaStreamChannelStatusType.STREAM_CHANNEL_OPEN + " but:"
                                + misaRiaStreamChannelStatusType);
                    }
                    // here the streamchannel should be in proper state that is:
                    // OPEN
                    long startWaitTime = System.currentTimeMillis();
                    // With the defaults of 10000 ms and 1000 ms, each pass checks the elapsed
                    // time, rereads the status, asks for a next element and then sleeps 1000 ms,
                    // so about ten passes are made before the elapsed time reaches 10000 and the
                    // method returns false; a wait of 0 returns false on the first pass without
                    // asking for an element.
                    while (true) {
                        long currentTime = System.currentTimeMillis();
                        if ((currentTime - startWaitTime) >= howLongWaitForNextElementInMilliseconds) {
                            // here timeout on getting with waiting was executed
                            return false;
                        }

                        misaRiaStreamChannelStatusType = misaRiaChannelManagerService
                                .getMisaRiaStreamChannelStatus(channelName,
                                        streamChannelId);
                        // Inside the loop a null status is an error, whereas the same null before
                        // the loop simply means no next element.
                        if (misaRiaStreamChannelStatusType == null) {
                            throw new IllegalStateException("can not check status for streamchannel id:"
                                    + streamChannelId + " because it is illegal state - can not find streamchannel status type");
                        }
                        // The stream channel was closed or removed while waiting, which ends the
                        // iteration instead of failing it.
                        if (misaRiaStreamChannelStatusType
                                .equals(MisaRiaStreamChannelStatusType.STREAM_CHANNEL_NOT_EXISTS)) {
                            // in this case either streamchannel does not exists,
                            // might have never been created or it has already
                            // been closed
                            return false;
                        }
                        if (misaRiaChannelManagerService.isNextElementInStreamChannel(channelName, streamChannelId)) {
                            // here timeout did not happen but there is next
                            // element in streamchannel
                            return true;
                        }
                        // here we have to sleep for specified time and next try
                        // to check if for our streamchannel there is next
                        // element
                        queue.poll(waitTimeBetweenCheckingNextElement,
                                TimeUnit.MILLISECONDS);

                    }
                }
            } catch (Throwable e) {
                // Catches every Throwable, including the IllegalStateExceptions thrown above and
                // an interrupt during the sleep, so callers always get a new IllegalStateException
                // whose cause holds the original error.
                throw new IllegalStateException("can not check status for channel:" + channelName
                        + " and its streamchannel:" + streamChannelId + " caused by:",
                        e);
            }

            // Reached only when the first status read returned null.
            return false;
        }

        /**
         * Gets next element.
         */
        @Override
        public Object next() {

            try {
                byte[] output = null;
                // Fetches without checking for an element first, so what the service returns when
                // none is available decides the outcome, and any failure is wrapped into
                // IllegalStateException below.
                if (removesElementAfterGetting) {
                    output = misaRiaChannelManagerService.getNextResultWithRemoveFromStreamChannel(channelName,
                            streamChannelId);
                } else {
                    output = misaRiaChannelManagerService.getNextResultFromStreamChannel(channelName, streamChannelId);
                }
                // The raw bytes from the service are turned back into an object by the serializer
                // chosen at construction, FST by default.
                Object o = misaRiaSerializer.deserialize(output);
                return o;
            } catch (Throwable e) {
                throw new IllegalStateException("can not get result element from channel:" + channelName
                        + " and its streamchannel:" + streamChannelId
                        + " caused by:", e);
            }
        }

    }

}
