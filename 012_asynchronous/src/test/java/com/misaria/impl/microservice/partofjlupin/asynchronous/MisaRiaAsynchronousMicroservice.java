/*
 * Test harness that runs the queue and channel microservice inside the test JVM. The constructor
 * fills the shared system and microservice singletons, file writes the YAML the beans read, start
 * builds the application container and a proxy that sends calls through a local delegator and the
 * service processor, and service hands out typed proxies. The calls must come in the order
 * constructor, file, start, then service; stop may follow and start may be called again, which
 * reuses the files already written. Because the containers are singletons, each new harness
 * overwrites the settings of the one before it. The static helpers build queues.yml text and poll
 * for conditions that background threads make true.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.client.delegator.MisaRiaLocalDelegatorImpl;
import com.misaria.impl.client.proxy.remote.producer.ext.MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl;
import com.misaria.impl.logger.impl.empty.MisaRiaEmptyLoggerImpl;
import com.misaria.impl.microservice.partofjlupin.asynchronous.misaria.configuration.MisaRiaApplicationContainerProducerImpl;
import com.misaria.impl.processor.MisaRiaDefaultServiceProcessorImpl;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.container.application.configuration.MisaRiaBeanConfiguration;
import com.misaria.interfaces.container.application.exception.MisaRiaApplicationContainerException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The queue and channel microservice as a microservice process runs it: its files in
 * &lt;home&gt;/application/&lt;name&gt; (the tests run in &lt;home&gt;/start), the containers
 * filled, the application container made by the microservice's producer, and calls reaching its
 * beans through a client proxy and the service processor.
 */
final class MisaRiaAsynchronousMicroservice {

    /**
     * The parent of the working directory. For example, a working directory of /work/start gives
     * /work, under which the application and distributed_storage directories are made.
     */
    static final Path HOME = Path.of("").toAbsolutePath().getParent();

    private final String name;
    private MisaRiaApplicationContainer container;
    /**
     * Set only by start; service fails with a NullPointerException before the first start.
     */
    private MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl proxyProducer;

    MisaRiaAsynchronousMicroservice(String name) {
        this.name = name;
        MisaRiaSystemContainer systemContainer = MisaRiaSystemContainer.getInstance();
        systemContainer.setMisaRiaLogger(MisaRiaEmptyLoggerImpl.getInstance());
        systemContainer.setMisaRiaSerializer(MisaRiaFSTSerializerImpl.getInstance());
        systemContainer.setClassLoader(getClass().getClassLoader());
        // The disk queue test depends on this name: its task ids begin with NODE_1 and its files
        // sit under distributed_storage/NODE_1.
        systemContainer.setMainServerName("NODE_1");
        systemContainer.setUniqueString("test-jvm");
        // The same name is set both here and in the microservice configuration below, so the
        // exception handler gets it whichever container it reads.
        systemContainer.setMicroserviceName(name);
        systemContainer.setOnMicroservice(true);
        MisaRiaMicroserviceConfiguration configuration = new MisaRiaMicroserviceConfiguration();
        configuration.setMicroserviceName(name);
        MisaRiaMicroserviceContainer.getInstance().setMisaRiaMicroserviceConfiguration(configuration);
    }

    MisaRiaAsynchronousMicroservice file(String fileName, String content) throws IOException {
        // createDirectories does nothing if the directory already exists, so calling this once per
        // file is fine.
        Path directory = Files.createDirectories(HOME.resolve("application").resolve(name));
        // Replaces any earlier content. It has to run before start, since the services read their
        // YAML when Spring initialises them.
        Files.writeString(directory.resolve(fileName), content);
        return this;
    }

    MisaRiaAsynchronousMicroservice start() throws MisaRiaApplicationContainerException {
        // A fresh container is made on each start, which lets a test stop the microservice and
        // start it again over the same files.
        container = new MisaRiaApplicationContainerProducerImpl().produceMisaRiaApplicationContainer();
        // The container is placed in the system container before it starts.
        MisaRiaSystemContainer.getInstance().setMisaRiaApplicationContainer(container);
        container.start();
        MisaRiaDefaultServiceProcessorImpl processor = new MisaRiaDefaultServiceProcessorImpl();
        processor.setMisaRiaApplicationContainer(container);
        // Runs only after the container has started, so the processor is prepared against a
        // running container.
        processor.before();
        // Calls made through the proxies go through the local delegator to this processor inside
        // the same JVM, so the whole call path runs without a network.
        proxyProducer = new MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(name,
                new MisaRiaLocalDelegatorImpl(processor, MisaRiaEmptyLoggerImpl.getInstance()));
        return this;
    }

    void stop() throws MisaRiaApplicationContainerException {
        // The null check lets stop run twice, for example when a test stops the microservice
        // itself and the after-each method stops it again.
        if (container != null) {
            container.stop();
            container = null;
        }
    }

    Set<String> remotelyBeanNames() {
        // The cast assumes the produced container also implements the bean configuration
        // interface. Calling this before start fails on the null container.
        return ((MisaRiaBeanConfiguration) container).getRemotelyBeanNames();
    }

    <T> T service(Class<T> serviceInterface) {
        // Each call makes a new proxy, and every proxy uses the delegator set up by the latest
        // start.
        return proxyProducer.produceObject(serviceInterface);
    }

    /**
     * The start of a queues.yml: the DELEGATOR section and the QUEUES heading.
     */
    static final String QUEUES_YML_HEAD = String.join("\n",
            "DELEGATOR:",
            "  howOftenCheckingServerInMillisByDelegator: 5000",
            "  repeatsAmountByDelegator: 1",
            "  timeToWaitBetweenRepeatProbeInMillisByDelegator: 100",
            "QUEUES:",
            "");

    /**
     * One entry of the QUEUES section of queues.yml.
     */
    static String queue(String queueName, String storageClassName, int transientStateMillis, int inputLifeMillis,
                        int delaySendMillis, int maxSendProbeAmount) {
        // Only the name, storage class, transient time, input lifetime, send delay and probe count
        // vary; the other keys are fixed. For example, queue("durable", DISK, 600000, 600000,
        // 600000, 3) gives a "  durable:" entry whose maxSendProbeAmount is 3. The trailing empty
        // string ends the text with a newline, so entries can be joined one after another.
        return String.join("\n",
                "  " + queueName + ":",
                "    innerQueuesAmount: 2",
                "    waitTimeBetweenCheckingTaskReadyToStartInMillis: 200",
                "    storageClassName: " + storageClassName,
                "    threadAmount: 2",
                "    maxSendProbeAmount: " + maxSendProbeAmount,
                "    maxAcceptExceptionAmount: 1",
                "    exceptionStringToRepeat: java.net.ConnectException",
                "    garbageThreadAmount: 1",
                "    howLongTaskStatusWillBeInATransientStateInMillis: " + transientStateMillis,
                "    howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis: 600000",
                "    howLongTaskInputShouldBeOnQueueWithoutResultItInMillis: " + inputLifeMillis,
                "    waitTimeBetweenCheckingTaskByGarbageManagerInMillis: 200",
                "    delaySendProcessTaskToExecuteInMillis: " + delaySendMillis,
                "    garbageStartDelayInMillis: 0",
                "");
    }

    /**
     * Waits up to the given time for the condition, which the background managers make true.
     */
    static boolean eventually(long timeoutInMillis, BooleanSupplier condition) throws InterruptedException {
        // Uses wall-clock time. A timeout of zero or less skips the loop and checks the condition
        // only once.
        long end = System.currentTimeMillis() + timeoutInMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // Polls every 100 ms, so 8000 ms allows about 80 checks.
            Thread.sleep(100);
        }
        // One last check after the deadline, so a condition that turns true during the final sleep
        // still counts as success.
        return condition.getAsBoolean();
    }
}
