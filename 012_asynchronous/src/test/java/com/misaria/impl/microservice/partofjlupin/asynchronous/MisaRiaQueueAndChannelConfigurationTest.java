/*
 * Writes queues.yml and channels.yml into the "configured" microservice's directory, then reads
 * them through the delegator, queue and channel configuration managers without starting anything.
 * It checks each parsed value against the text that was written. It also checks that a started
 * microservice exposes exactly the queue and channel manager beans. The second test shows that a
 * missing delegator section stops both the manager and the microservice start, and that a missing
 * queue key is named in the error.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous;

import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaChannelConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaDelegatorConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaQueueConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.MisaRiaChannelConfigurationManager;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.MisaRiaDelegatorConfigurationManager;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.MisaRiaQueueConfigurationManager;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.exception.MisaRiaConfigurationManagerException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.container.application.exception.MisaRiaApplicationContainerException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Set;

import static com.misaria.impl.microservice.partofjlupin.asynchronous.MisaRiaAsynchronousMicroservice.queue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * queues.yml and channels.yml of a microservice, read from its directory in the server home.
 */
class MisaRiaQueueAndChannelConfigurationTest {

    private static final String MEMORY =
            "com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.memory.MisaRiaMemoryQueueStorageImpl";

    /**
     * One channel, "results"; each value here is asserted below from the parsed configuration.
     */
    private static final String CHANNELS_YML = String.join("\n",
            "CHANNELS:",
            "  results:",
            "    garbageThreadAmount: 2",
            "    channelTimeOutInMilliseconds: 60000",
            "    elementTimeOutInMilliseconds: 30000",
            "    waitTimeBetweenCheckingChannelsInMilliseconds: 5000",
            "    storageClassName: com.misaria.impl.microservice.partofjlupin.asynchronous.storage.channel.impl.memory.MisaRiaMemoryChannelStorageImpl",
            "");

    /**
     * The same name selects both the directory the files are written to and the configuration the
     * managers read.
     */
    private final MisaRiaAsynchronousMicroservice microservice = new MisaRiaAsynchronousMicroservice("configured");

    @AfterEach
    void stop() throws Exception {
        microservice.stop();
    }

    @Test
    void theQueuesTheDelegatorAndTheChannelsAreReadAndTheMicroserviceOffersItsTwoServices() throws Exception {
        // Both files are written before any manager reads them. The managers read the files
        // directly, so no start() is needed for the assertions until the last one.
        microservice.file("queues.yml", MisaRiaAsynchronousMicroservice.QUEUES_YML_HEAD + queue("orders", MEMORY, 1000, 60000, 500, 3))
                .file("channels.yml", CHANNELS_YML);

        // These delegator values are not given here; they come from QUEUES_YML_HEAD. The second
        // test shows queues.yml without that head has no delegator section.
        MisaRiaDelegatorConfiguration delegator = MisaRiaDelegatorConfigurationManager.produceMisaRiaDelegatorConfiguration("configured");
        assertEquals(5000, delegator.getHowOftenCheckingServerInMillisByDelegator());
        assertEquals(1, delegator.getRepeatsAmountByDelegator());
        assertEquals(100, delegator.getTimeToWaitBetweenRepeatProbeInMillisByDelegator());

        Map<String, MisaRiaQueueConfiguration> queues = MisaRiaQueueConfigurationManager.produceMisaRiaQueuesConfiguration("configured");
        MisaRiaQueueConfiguration orders = queues.get("orders");
        assertEquals(1, queues.size());
        assertEquals(MEMORY, orders.getStorageClassName());
        // Neither 2 nor the exception string below is an argument of queue(), so they come from
        // elsewhere in the generated text rather than from this call.
        assertEquals(2, orders.getInnerQueuesAmount());
        assertEquals(3L, orders.getMaxSendProbeAmount());
        assertEquals("java.net.ConnectException", orders.getExceptionStringToRepeat());
        // 60000 and 500 are the fourth and fifth numbers given to queue(), and 3 above is the
        // last; this is the mapping the memory queue test relies on.
        assertEquals(60000L, orders.getHowLongTaskInputShouldBeOnQueueWithoutResultItInMillis());
        assertEquals(500L, orders.getDelaySendProcessTaskToExecuteInMillis());

        Map<String, MisaRiaChannelConfiguration> channels = MisaRiaChannelConfigurationManager.produceMisaRiaChannelsConfiguration("configured");
        MisaRiaChannelConfiguration results = channels.get("results");
        assertEquals(1, channels.size());
        assertEquals(2, results.getGarbageThreadAmount());
        assertEquals(60000L, results.getChannelTimeOutInMilliseconds());
        assertEquals(30000L, results.getElementTimeOutInMilliseconds());
        assertEquals(5000, results.getWaitTimeBetweenCheckingChannelsInMilliseconds());

        // Only the two manager beans may be called remotely, so every other bean of the started
        // context is filtered out. Set equality ignores the order of the returned set.
        assertEquals(Set.of("misaRiaQueueManagerService", "misaRiaChannelManagerService"),
                microservice.start().remotelyBeanNames());
    }

    @Test
    void aMissingSectionOrKeyIsReportedAndTheMicroserviceDoesNotStart() throws Exception {
        // Only "QUEUES:" precedes the queue, without QUEUES_YML_HEAD, so the delegator section is
        // missing.
        microservice.file("queues.yml", "QUEUES:\n" + queue("orders", MEMORY, 1000, 60000, 500, 3));
        MisaRiaConfigurationManagerException noDelegator = assertThrows(MisaRiaConfigurationManagerException.class,
                () -> MisaRiaDelegatorConfigurationManager.produceMisaRiaDelegatorConfiguration("configured"));
        assertTrue(MisaRiaUtil.getStringFromThrowable(noDelegator).contains("can not find section to find key:howOftenCheckingServerInMillisByDelegator"));
        // start() fails with the same message inside its cause chain, so the delegator
        // configuration is read during start.
        MisaRiaApplicationContainerException notStarted = assertThrows(MisaRiaApplicationContainerException.class, microservice::start);
        assertTrue(MisaRiaUtil.getStringFromThrowable(notStarted).contains("can not find section to find key:howOftenCheckingServerInMillisByDelegator"));

        // The removed text must match the helper's line exactly, spaces and newline included;
        // otherwise nothing is removed and no exception follows.
        microservice.file("queues.yml", MisaRiaAsynchronousMicroservice.QUEUES_YML_HEAD
                + queue("orders", MEMORY, 1000, 60000, 500, 3).replace("    threadAmount: 2\n", ""));
        MisaRiaConfigurationManagerException noKey = assertThrows(MisaRiaConfigurationManagerException.class,
                () -> MisaRiaQueueConfigurationManager.produceMisaRiaQueuesConfiguration("configured"));
        assertTrue(MisaRiaUtil.getStringFromThrowable(noKey).contains("can not find value from Map by key:threadAmount"));
    }
}
