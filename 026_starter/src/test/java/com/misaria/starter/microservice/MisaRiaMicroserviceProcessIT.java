/*
 * Prepares once for the class the system container entries, a configuration read from the home's
 * main.yml and a running balancing process manager. It also writes two microservice directories:
 * one with the test producer and one naming a producer class that does not exist. Both tests share
 * the static manager and home, and each works only on its own microservice name. Cleanup stops
 * every process, kills any remaining child process of the test JVM and deletes the written
 * directories, even if stopping failed.
 */
package com.misaria.starter.microservice;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionEchoIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionRedirectSystemOutAndErrIn;
import com.misaria.common.configuration.main.MisaRiaMainServerConfiguration;
import com.misaria.common.configuration.main.microservicesloadbalancersettings.MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration;
import com.misaria.common.configuration.main.microservicesloadbalancersettings.externalconnections.MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration;
import com.misaria.common.configuration.main.processmanager.MisaRiaMainServerProcessManagerConfiguration;
import com.misaria.common.configuration.main.properties.MisaRiaMainServerPropertiesConfiguration;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;
import com.misaria.entrypoint.command.forwarder.transmission.microservice.MisaRiaMicroserviceTransmissionEntryPointCommandForwarder;
import com.misaria.impl.entrypoint.main.jlrmc.synchronous.impl.MisaRiaJLRMCSynchronousMainServerEntryPointImpl;
import com.misaria.impl.entrypoint.main.queue.MisaRiaQueueMainServerEntryPointImpl;
import com.misaria.impl.logger.impl.simple.stdout.MisaRiaSimpleSystemOutLoggerImpl;
import com.misaria.impl.manager.eventlog.MisaRiaEventLogManagerImpl;
import com.misaria.impl.manager.lock.defaults.MisaRiaDefaultLockManagerImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.MisaRiaBalancingMicroserviceProcessManagerImpl;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.impl.serialize.java.MisaRiaJavaSerializerImpl;
import com.misaria.impl.util.communication.factory.socket.impl.defaults.MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.impl.util.communication.protocol.jlrmc.MisaRiaCommunicationJlrmcProtocolUtil;
import com.misaria.impl.util.configuration.main.MisaRiaMainServerConfigurationUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.entrypoint.MisaRiaMainServerEntryPoint;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.state.MisaRiaMicroserviceState;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;
import com.misaria.printstream.strategy.manager.main.MisaRiaMainServerPrintStreamManageStrategy;
import com.misaria.singleton.manager.MisaRiaSingletonManager;
import com.misaria.starter.logger.manager.ext.main.MisaRiaMainServerStarterLoggerManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts microservice processes from the built server home through the process manager, as the
 * main server does: the real command line, the handshake and the transmission commands; then
 * calls the test microservice's bean over its JLRMC port and stops it.
 */
class MisaRiaMicroserviceProcessIT {

    /**
     * Each name serves both as the microservice name and as its directory name under the home's
     * application directory.
     */
    private static final String GREETING = "misariaitgreeting";
    private static final String BROKEN = "misariaitbroken";
    /**
     * JVM options written into each microservice's configuration: a 128 MB heap cap plus
     * --add-opens flags that open these JDK packages to reflective access from unnamed-module
     * code. The string holds no single quote, which matters because it is written as a
     * single-quoted YAML value.
     */
    private static final String JVM_OPTIONS = "-Xmx128m --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED"
            + " --add-opens java.base/java.util.concurrent=ALL-UNNAMED --add-opens java.base/java.math=ALL-UNNAMED"
            + " --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/java.text=ALL-UNNAMED"
            + " --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/java.lang.reflect=ALL-UNNAMED"
            + " --add-opens java.management/sun.management=ALL-UNNAMED";

    /**
     * Captured at class initialisation, so a later System.setOut does not change where the
     * manager's output goes.
     */
    private static final PrintStream OUT = System.out;

    private static Path home;
    private static MisaRiaBalancingMicroserviceProcessManagerImpl manager;
    private static MisaRiaMainServerPrintStreamManageStrategy printStreamStrategy;

    @BeforeAll
    static void startProcessManager() throws Exception {
        // Must be given as a system property; toRealPath resolves links and fails if the directory
        // does not exist, so the equality checks below compare canonical paths.
        home = Path.of(System.getProperty("misaria.home")).toRealPath();
        // The working directory must be the home's start directory; the microservice later reports
        // this same path as its user.dir.
        assertEquals(home.resolve("start"), Path.of("").toRealPath(), "the tests run in <home>/start");
        // The directory or jar the test classes were loaded from, passed as additional class path
        // so the started JVM can load the test producer.
        String testClasses = Path.of(MisaRiaTestApplicationContainerProducer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        writeMicroservice(GREETING, MisaRiaTestApplicationContainerProducer.class.getName(), testClasses);
        writeMicroservice(BROKEN, "com.misaria.starter.microservice.NoSuchProducer", testClasses);

        MisaRiaSystemContainer systemContainer = MisaRiaSystemContainer.getInstance();
        // Set into the singleton system container, which everything in this JVM shares, before the
        // configuration and the manager are created.
        systemContainer.setMisaRiaLogger(MisaRiaSimpleSystemOutLoggerImpl.getInstance());
        systemContainer.setMisaRiaSerializer(MisaRiaFSTSerializerImpl.getInstance());
        systemContainer.setMisaRiaLockManager(new MisaRiaDefaultLockManagerImpl());
        systemContainer.setMisaRiaEventLogManager(new MisaRiaEventLogManagerImpl(60000, 600000, 10, systemContainer.getMisaRiaLogger()));

        // main.yml of the home, with the microservices' ports from a free one
        Map configurationMap = MisaRiaFileUtil.getMainServerConfigurationFileAsMap();
        ((Map) configurationMap.get("PROCESS_MANAGER")).put("microservicesPortOffset", freePort());
        MisaRiaMainServerConfiguration configuration =
                MisaRiaMainServerConfigurationUtil.generateAndSetToMainServerContainerMainServerConfigurationBasedOnConfigurationMap(configurationMap);
        // The server name, the zone's main servers and the size limits are copied into the
        // container by hand; the number of zone servers is what the serversFor call later compares
        // against.
        systemContainer.setMainServerName(configuration.getMainServerName());
        systemContainer.setMisaRiaMainServerInZoneConfigurations(configuration.getMisaRiaMainServersInZone());
        MisaRiaMainServerPropertiesConfiguration properties = configuration.getMisaRiaMainServerPropertiesConfiguration();
        systemContainer.setMaxRequestSizeInBytes(properties.getMaxRequestSizeInBytes());
        systemContainer.setMaxResponseSizeInBytesDuringMicroserviceStart(properties.getMaxResponseSizeInBytesDuringMicroserviceStart());
        systemContainer.setBinaryProtocolBufferSizeInBytes(properties.getBinaryProtocolBufferSizeInBytes());
        // Both entry points get DEFAULT serialization through putEntryPoint and replace any
        // earlier entry of their type.
        putEntryPoint(MisaRiaEntryPointType.JLRMC, new MisaRiaJLRMCSynchronousMainServerEntryPointImpl(false));
        putEntryPoint(MisaRiaEntryPointType.QUEUE, new MisaRiaQueueMainServerEntryPointImpl(false));

        MisaRiaMainServerProcessManagerConfiguration processManager = configuration.getMisaRiaMainServerProcessManagerConfiguration();
        // Microservice output goes to a file used only by this test under logs/it, next to the
        // keeper log and the memory-error restart log taken from the configuration.
        printStreamStrategy = new MisaRiaMainServerPrintStreamManageStrategy(
                home.resolve("logs").resolve("it").resolve("microservices_out.log").toString(),
                processManager.getMisaRiaProcessManagerOSProcessesKeeperConfiguration().getLogPath(),
                processManager.getMisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration().getRestartLogPath());
        // The starter logger manager wraps the same strategy and is registered by name in
        // MisaRiaSingletonManager, so a lookup by that name returns this instance.
        MisaRiaSingletonManager.registerInstanceObjectByName("serverStarterLoggerContainer", new MisaRiaMainServerStarterLoggerManager(printStreamStrategy));

        MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration balancer =
                configuration.getMisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration();
        // Arguments follow the constructor's positional order and all come from the configuration,
        // including the port offset, which now holds the free port set above.
        manager = new MisaRiaBalancingMicroserviceProcessManagerImpl(
                processManager.getMisaRiaProcessManagerOSProcessesKeeperConfiguration().isCheckOSProcessAlive(),
                processManager.getMisaRiaProcessManagerOSProcessesKeeperConfiguration().getHowOftenCheckingProcessInMillis(),
                processManager.getMisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration().isCheckMemoryErrors(),
                processManager.getMisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration().getHowOftenCheckingProcessInMillis(),
                processManager.isCheckAvailableOSMemoryOnMicroservicesStart(),
                processManager.getMicroservicesPortOffset(),
                balancer.getSingleRequestRepeatsAmount(),
                balancer.getHowOftenCheckingMicroservicesInMillis(),
                balancer.getExternalHealthCheckPeriod(),
                balancer.getExternalNodePeersStartCheckDelayInMillis(),
                connectionConfiguration(balancer.getMisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration()));
        // The manager goes into the container before it is started.
        systemContainer.setMisaRiaMicroserviceProcessManager(manager);
        manager.start(OUT);
    }

    @AfterAll
    static void stopProcessManager() throws Exception {
        // The null checks cover a setup that failed before these fields were assigned.
        try {
            if (manager != null) {
                // Force-stops every microservice first, then stops the manager itself.
                manager.stopForceAllProcesses(OUT);
                manager.stop(OUT);
            }
            if (printStreamStrategy != null) {
                printStreamStrategy.close();
            }
        } finally {
            // nothing this test started may outlive it
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
            // Runs even if stopping threw, and only after the kill above, so no started process
            // still uses these directories.
            deleteMicroservice(GREETING);
            deleteMicroservice(BROKEN);
        }
    }

    @Test
    void theMicroserviceStartsAnswersItsCommandsAndCallsAndStops() throws Exception {
        // Starting returns a summary with one detail per name; the supplier prints the whole
        // summary only if the assertion fails.
        MisaRiaOperationOnMicroserviceSummary started = manager.startNewProcessesByNames(OUT, GREETING);
        assertEquals(Boolean.TRUE, detailOf(started, GREETING).getExecutedCorrectly(), started::toString);
        MisaRiaOSProcessAsMicroserviceRuntimeDetail runtime = manager.getMisaRiaOSProcessAsMicroserviceRuntimeDetails(GREETING);
        // The runtime detail holds the OS process id as text; ProcessHandle.of is empty when no
        // such process exists, and orElseThrow then fails the test.
        ProcessHandle process = ProcessHandle.of(Long.parseLong(runtime.getProcessId())).orElseThrow();
        assertTrue(process.isAlive());
        assertEquals(MisaRiaMicroserviceState.RUNNING, manager.getMisaRiaProcessInformationDetailMap().get(GREETING).getCurrentMisaRiaProcessState());

        // Each callBean opens its own connection to the microservice's service port.
        MisaRiaOutputParameter greeting = callBean(runtime.getServicePort(), "greetingService", "greet", "MisaRia");
        assertFalse(greeting.isExecutedServiceError());
        assertEquals("hello MisaRia", greeting.getResultObject());

        // A failing bean method comes back as an output flagged as a service error, whose
        // exception model carries the source stack trace including the thrown message.
        MisaRiaOutputParameter failure = callBean(runtime.getServicePort(), "greetingService", "fail", "broken on purpose");
        assertTrue(failure.isExecutedServiceError());
        assertTrue(failure.getMisaRiaExceptionModel().getSourceStackTrace().contains("broken on purpose"));

        // the main servers of the zone reached the microservice's load balancer
        MisaRiaOutputParameter servers = callBean(runtime.getServicePort(), "greetingService", "serversFor", GREETING);
        assertEquals(MisaRiaSystemContainer.getInstance().getMisaRiaMainServerInZoneConfigurations().length, servers.getResultObject());

        // Queries the running microservice through the manager: its remote bean names, its system
        // properties (its working directory is the home's start directory too) and its
        // load-balancer repository, whose loadBalancer map must hold an entry for this
        // microservice.
        Set<String> beanNames = manager.getMicroserviceRemotelyServicesNames(GREETING);
        assertTrue(beanNames.contains("greetingService"), beanNames::toString);
        Properties systemProperties = manager.getMicroserviceSystemProperties(GREETING);
        assertEquals(home.resolve("start").toString(), systemProperties.getProperty("user.dir"));
        Map repository = manager.getMicroserviceLoadBalancersServiceRepository(GREETING);
        assertTrue(((Map) repository.get("loadBalancer")).containsKey(GREETING), repository::toString);

        MisaRiaOperationOnMicroserviceSummary propagated = manager.propagateMainServerChangeConfigurationToRunningProcesses();
        assertEquals(Boolean.TRUE, detailOf(propagated, GREETING).getExecutedCorrectly(), propagated::toString);

        // A transmission forwarder using Java serialization talks directly to the microservice's
        // transmission port; ECHO answers null, and REDIRECT_SYSTEM_OUT_AND_ERR makes the
        // microservice write its output to the log files checked below.
        MisaRiaMicroserviceTransmissionEntryPointCommandForwarder forwarder =
                new MisaRiaMicroserviceTransmissionEntryPointCommandForwarder(MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl.getInstance());
        forwarder.setMisaRiaSerializer(MisaRiaJavaSerializerImpl.getInstance());
        assertNull(forwarder.forwardCommand(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.ECHO, new MisaRiaMicroserviceTransmissionEchoIn(),
                "localhost", runtime.getTransmissionPort(), 1000, 30000, line -> { }));
        forwarder.forwardCommand(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.REDIRECT_SYSTEM_OUT_AND_ERR,
                new MisaRiaMicroserviceTransmissionRedirectSystemOutAndErrIn(), "localhost", runtime.getTransmissionPort(), 1000, 30000, line -> { });
        // After the redirect, the microservice's logs live under logs/server/local/<name>: a
        // system_out.log file and a run directory holding at least one running_log_ file.
        Path microserviceLogs = home.resolve("logs").resolve("server").resolve("local").resolve(GREETING);
        assertTrue(Files.isRegularFile(microserviceLogs.resolve("system_out.log")));
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> logs = Files.list(microserviceLogs.resolve("run"))) {
            assertTrue(logs.anyMatch(log -> log.getFileName().toString().startsWith("running_log_")));
        }

        MisaRiaOperationOnMicroserviceSummary stopped = manager.stopProcessesByNames(OUT, GREETING);
        assertEquals(Boolean.TRUE, detailOf(stopped, GREETING).getExecutedCorrectly(), stopped::toString);
        // Waits at most 30 seconds for the OS process to exit; otherwise get throws
        // TimeoutException and the test fails.
        process.onExit().get(30, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(process.isAlive());
        assertEquals(MisaRiaMicroserviceState.STOPPED, manager.getMisaRiaProcessInformationDetailMap().get(GREETING).getCurrentMisaRiaProcessState());
    }

    @Test
    void aMicroserviceWhoseProducerDoesNotExistIsReportedAndNotRunning() {
        // The start fails because the producer class is missing; the detail carries the throwable
        // as text, and the manager keeps the microservice not running and STOPPED.
        MisaRiaOperationOnMicroserviceSummary started = manager.startNewProcessesByNames(OUT, BROKEN);
        MisaRiaOperationOnMicroserviceStatusDetail detail = detailOf(started, BROKEN);
        assertEquals(Boolean.FALSE, detail.getExecutedCorrectly());
        assertNotNull(detail.getThrowableAsString());
        assertTrue(detail.getThrowableAsString().contains("NoSuchProducer"), detail::getThrowableAsString);
        assertEquals(Boolean.FALSE, manager.getMisaRiaOSProcessAsMicroserviceRuntimeDetails(BROKEN).isRunning());
        assertEquals(MisaRiaMicroserviceState.STOPPED, manager.getMisaRiaProcessInformationDetailMap().get(BROKEN).getCurrentMisaRiaProcessState());
    }

    /**
     * One JLRMC frame with the serialized input parameter, one frame back with the output parameter.
     */
    private static MisaRiaOutputParameter callBean(int port, String serviceName, String methodName, Object... params) throws Exception {
        // The request and session ids go both into the serialized input and into the frame header.
        MisaRiaInputParameter input = new MisaRiaInputParameter();
        input.setRequestId(UUID.randomUUID().toString());
        input.setSessionId("it-session");
        input.setApplicationName(GREETING);
        input.setServiceName(serviceName);
        input.setMethodName(methodName);
        input.setParamArray(params);
        MisaRiaCommunicationJlrmcProtocolUtil protocolUtil = MisaRiaCommunicationJlrmcProtocolUtil.getInstance();
        // Loopback connection with a 30-second read timeout, so a microservice that never answers
        // fails the call instead of hanging; the socket closes after the single reply.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setSoTimeout(30000);
            protocolUtil.send(socket, new MisaRiaCommunicationProtocolInput.Builder()
                    .microserviceName(GREETING)
                    .requestId(input.getRequestId())
                    .sessionId(input.getSessionId())
                    .input(MisaRiaFSTSerializerImpl.getInstance().serialize(input))
                    .createMisaRiaCommunicationProtocolInput());
            MisaRiaCommunicationProtocolOutput output = protocolUtil.receive(socket);
            // The reply is deserialized with the same FST serializer that encoded the request.
            return MisaRiaFSTSerializerImpl.getInstance().deserialize(output.getOutput());
        }
    }

    private static MisaRiaOperationOnMicroserviceStatusDetail detailOf(MisaRiaOperationOnMicroserviceSummary summary, String name) {
        // A summary without a details list fails with the summary text. Otherwise the first detail
        // whose name equals the given one is returned, and calling name.equals copes with details
        // that have a null name.
        List<MisaRiaOperationOnMicroserviceStatusDetail> details = summary.getMisaRiaOperationOnProcessStatusDetailsList();
        assertNotNull(details, summary::toString);
        return details.stream().filter(detail -> name.equals(detail.getName())).findFirst()
                .orElseThrow(() -> new AssertionError("no detail for:" + name + " in:" + summary));
    }

    /**
     * The plainest native configuration: the JVM options, the producer and where its classes are.
     */
    private static void writeMicroservice(String name, String producerClassName, String classPath) throws IOException {
        // Removes anything left by an earlier run first; createDirectories also creates the
        // application directory if it is missing.
        deleteMicroservice(name);
        Path directory = Files.createDirectories(home.resolve("application").resolve(name));
        // YAML with a PROPERTIES map of three single-quoted values; single quotes keep the
        // backslashes and colons of a path literal, and the final empty element ends the file with
        // a newline.
        Files.writeString(directory.resolve("native_configuration.yml"), String.join("\n",
                "PROPERTIES:",
                "  primaryJvmOptions: '" + JVM_OPTIONS + "'",
                "  applicationContainerProducerClassName: '" + producerClassName + "'",
                "  additionalClassPath: '" + classPath + "'",
                ""));
    }

    private static void deleteMicroservice(String name) throws IOException {
        Path directory = home.resolve("application").resolve(name);
        if (Files.exists(directory)) {
            // Reverse order puts every directory's entries before the directory itself, so files
            // are deleted before their parents; try-with-resources closes the stream that
            // Files.walk opens.
            try (Stream<Path> paths = Files.walk(directory)) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static void putEntryPoint(MisaRiaEntryPointType type, MisaRiaMainServerEntryPoint entryPoint) {
        // Sets the entry point's serialization type before it is put into the container's map,
        // which is keyed by entry point type.
        entryPoint.setSerializationType(MisaRiaSerializationType.DEFAULT);
        MisaRiaSystemContainer.getInstance().getMisaRiaMainServerEntryPointEnumMap().put(type, entryPoint);
    }

    private static MisaRiaBalancerConnectionToServerConfiguration connectionConfiguration(
            MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration external) {
        // Copies the timeouts and socket options one by one from the load-balancer
        // external-connection settings into the connection configuration that the manager's
        // constructor takes.
        MisaRiaBalancerConnectionToServerConfiguration connection = new MisaRiaBalancerConnectionToServerConfiguration();
        connection.setConnectionTimeoutInMilliseconds(external.getConnectionTimeoutInMilliseconds());
        connection.setReadTimeoutInMilliseconds(external.getReadTimeoutInMilliseconds());
        connection.setKeepAlive(external.isKeepAlive());
        connection.setOOBInline(external.isOOBInline());
        connection.setTcpNoDelay(external.isTcpNoDelay());
        connection.setReuseAddress(external.isReuseAddress());
        connection.setSendBufferSize(external.getSendBufferSize());
        connection.setReceiveBufferSize(external.getReceiveBufferSize());
        connection.setSoLinger(external.getSoLinger());
        connection.setTrafficClass(external.getTrafficClass());
        return connection;
    }

    private static int freePort() throws IOException {
        // Binding port 0 on loopback lets the OS pick an unused port; the socket closes on return,
        // which leaves the number free for the microservices' port offset.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
