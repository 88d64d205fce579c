/*
 * JUnit tests of stream channels in the channel microservice. Before each test the harness writes
 * channels.yml with two in-memory channels and starts the container, and after each test it stops
 * it. One test goes through the client channel util, which wraps the service bean for a single
 * channel name. The others call the service directly with a channel name and a stream id. Together
 * they cover the open, put, peek, remove and close order of a stream, the removal of an element
 * that stays too long while its stream stays open, and the refusal of a channel name that is not
 * defined.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous;

import com.misaria.impl.client.util.channel.MisaRiaClientChannelUtil;
import com.misaria.impl.client.util.channel.exception.MisaRiaClientChannelUtilException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.MisaRiaChannelManagerService;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.exception.MisaRiaChannelManagerServiceException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.channel.status.type.MisaRiaStreamChannelStatusType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.misaria.impl.microservice.partofjlupin.asynchronous.MisaRiaAsynchronousMicroservice.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Stream channels of the channel microservice, used through the client library's channel util
 * over the bean misaRiaChannelManagerService.
 */
class MisaRiaChannelTest {

    /**
     * "results" keeps elements for 600000 ms, far longer than a test runs. "shortlived" drops an
     * element after 1000 ms, and its garbage thread checks every 200 ms.
     */
    private static final String CHANNELS_YML = String.join("\n",
            "CHANNELS:",
            "  results:",
            "    garbageThreadAmount: 1",
            "    channelTimeOutInMilliseconds: 600000",
            "    elementTimeOutInMilliseconds: 600000",
            "    waitTimeBetweenCheckingChannelsInMilliseconds: 200",
            "    storageClassName: com.misaria.impl.microservice.partofjlupin.asynchronous.storage.channel.impl.memory.MisaRiaMemoryChannelStorageImpl",
            "  shortlived:",
            "    garbageThreadAmount: 1",
            "    channelTimeOutInMilliseconds: 600000",
            "    elementTimeOutInMilliseconds: 1000",
            "    waitTimeBetweenCheckingChannelsInMilliseconds: 200",
            "    storageClassName: com.misaria.impl.microservice.partofjlupin.asynchronous.storage.channel.impl.memory.MisaRiaMemoryChannelStorageImpl",
            "");

    /**
     * A new harness for each test instance, since JUnit makes a new instance for every test
     * method.
     */
    private final MisaRiaAsynchronousMicroservice microservice = new MisaRiaAsynchronousMicroservice("channels");
    private MisaRiaChannelManagerService channels;

    @BeforeEach
    void start() throws Exception {
        // Writes the YAML first and then starts, because the service reads channels.yml when it is
        // initialised.
        channels = microservice.file("channels.yml", CHANNELS_YML).start().service(MisaRiaChannelManagerService.class);
    }

    @AfterEach
    void stop() throws Exception {
        microservice.stop();
    }

    @Test
    void aStreamIsOpenedFilledReadInOrderAndClosed() throws Exception {
        MisaRiaClientChannelUtil results = new MisaRiaClientChannelUtil("results", channels);
        String streamId = results.openStreamChannel();
        assertEquals(MisaRiaStreamChannelStatusType.STREAM_CHANNEL_OPEN, results.getMisaRiaStreamChannelStatusType(streamId));

        results.putNextElementToStreamChannel(streamId, "first");
        results.putNextElementToStreamChannel(streamId, "second");
        // Reading without removing leaves "first" at the head of the stream, so the next call,
        // which removes, returns it again.
        assertEquals("first", results.getNextResultFromStreamChannel(streamId));
        assertEquals("first", results.getNextResultWithRemoveFromStreamChannel(streamId));
        assertEquals("second", results.getNextResultWithRemoveFromStreamChannel(streamId));
        // Both elements are removed, so the stream is empty.
        assertFalse(channels.isNextElementInStreamChannel("results", streamId));
        // Reading an empty stream through the util throws instead of returning null.
        assertThrows(MisaRiaClientChannelUtilException.class, () -> results.getNextResultFromStreamChannel(streamId));

        results.closeStreamChannelImmediately(streamId);
        // Once closed immediately, the stream is reported as not existing, not as closed.
        assertEquals(MisaRiaStreamChannelStatusType.STREAM_CHANNEL_NOT_EXISTS, results.getMisaRiaStreamChannelStatusType(streamId));
        // Putting into a removed stream is refused.
        assertThrows(MisaRiaClientChannelUtilException.class, () -> results.putNextElementToStreamChannel(streamId, "late"));
    }

    @Test
    void anElementLeftTooLongIsRemovedAndTheStreamStays() throws Exception {
        String streamId = channels.openStreamChannel("shortlived");
        // The service takes raw bytes, while the util above passed strings.
        channels.putResultToStreamChannel("shortlived", streamId, new byte[]{1});
        assertTrue(channels.isNextElementInStreamChannel("shortlived", streamId));

        // An element timeout of 1000 ms with 200 ms garbage checks should clear the element in
        // about 1.2 seconds; 8000 ms leaves room for slow machines.
        assertTrue(eventually(8000, () -> !hasElement("shortlived", streamId)));
        // Only the element is dropped; the channel timeout of 600000 ms keeps the stream open.
        assertEquals(MisaRiaStreamChannelStatusType.STREAM_CHANNEL_OPEN, channels.getMisaRiaStreamChannelStatus("shortlived", streamId));
    }

    @Test
    void aChannelThatIsNotDefinedIsRefused() {
        MisaRiaChannelManagerServiceException thrown = assertThrows(MisaRiaChannelManagerServiceException.class,
                () -> channels.openStreamChannel("absent"));
        // The message is passed as the assertion's message, so a failure shows the text that was
        // actually thrown.
        assertTrue(thrown.getMessage().contains("definition of channel:absent does not exists"), thrown.getMessage());
    }

    /**
     * Exists because a BooleanSupplier cannot throw the checked service exception, so the
     * exception is wrapped in an unchecked one.
     */
    private boolean hasElement(String channelName, String streamId) {
        try {
            return channels.isNextElementInStreamChannel(channelName, streamId);
        } catch (MisaRiaChannelManagerServiceException e) {
            throw new IllegalStateException(e);
        }
    }
}
