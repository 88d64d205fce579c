/*
 * main registers a shutdown hook, runs start and then waits on a latch that stop releases. start
 * reads main.yml, fills the system container, registers the logger manager and the command
 * interpreters, builds one native server per entry point, then starts managers, entry points,
 * servers and finally microservices in that order. stop, run from the hook, undoes this step by
 * step under the same monitor, each step isolated so one failure does not skip the rest. The
 * fields keep what start built so stop can find it; quit only records force and exits on a new
 * thread.
 */
package com.misaria.starter.main;

import com.misaria.command.interpreter.bytes.main.MisaRiaMainServerByteCommandInterpreter;
import com.misaria.command.interpreter.information.main.binary.MisaRiaMainServerInformationBinaryCommandInterpreter;
import com.misaria.command.interpreter.information.main.http.MisaRiaMainServerInformationHttpCommandInterpreter;
import com.misaria.command.interpreter.transmission.main.MisaRiaMainServerTransmissionCommandInterpreter;
import com.misaria.common.configuration.main.MisaRiaMainServerConfiguration;
import com.misaria.common.configuration.main.initializinglogger.MisaRiaMainServerInitializingLoggerConfiguration;
import com.misaria.common.configuration.main.microservicesloadbalancersettings.MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration;
import com.misaria.common.configuration.main.microservicesloadbalancersettings.externalconnections.MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration;
import com.misaria.common.configuration.main.processmanager.MisaRiaMainServerProcessManagerConfiguration;
import com.misaria.common.configuration.main.processmanager.jvmmemoryerrorskeeper.MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration;
import com.misaria.common.configuration.main.processmanager.osprocesseskeeper.MisaRiaProcessManagerOSProcessesKeeperConfiguration;
import com.misaria.common.configuration.main.properties.MisaRiaMainServerPropertiesConfiguration;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.impl.entrypoint.main.elastic.http.MisaRiaElasticHttpMainServerEntryPointImpl;
import com.misaria.impl.entrypoint.main.information.binary.MisaRiaInformationBinaryMainServerEntryPointImpl;
import com.misaria.impl.entrypoint.main.information.http.MisaRiaInformationHttpMainServerEntryPointImpl;
import com.misaria.impl.entrypoint.main.jlrmc.synchronous.impl.MisaRiaJLRMCSynchronousMainServerEntryPointImpl;
import com.misaria.impl.entrypoint.main.multiprocess.command.desxml.MisaRiaDESXMLInStreamOutGlobalCommandEntryPointImpl;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.simple.MisaRiaSimpleJLRMCAsynchronousEntryPointImpl;
import com.misaria.impl.entrypoint.main.multiprocess.redirect.MisaRiaRedirectMultiProcessEntryPointImpl;
import com.misaria.impl.entrypoint.main.proxy.MisaRiaProxyMainServerEntryPointImpl;
import com.misaria.impl.entrypoint.main.queue.MisaRiaQueueMainServerEntryPointImpl;
import com.misaria.impl.entrypoint.main.transmission.MisaRiaTransmissionMainServerEntryPointImpl;
import com.misaria.impl.logger.impl.simple.printstream.global.MisaRiaSimpleGlobalServerLoggerImpl;
import com.misaria.impl.manager.eventlog.MisaRiaEventLogManagerImpl;
import com.misaria.impl.manager.lock.defaults.MisaRiaDefaultLockManagerImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.MisaRiaBalancingMicroserviceProcessManagerImpl;
import com.misaria.impl.manager.monitoring.MisaRiaMonitoringManagerImpl;
import com.misaria.impl.manager.technicalprocess.MisaRiaTechnicalProcessManagerImpl;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.impl.server.jnative.defaults.MisaRiaNativeDefaultServerImpl;
import com.misaria.impl.util.configuration.main.MisaRiaMainServerConfigurationUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.http.MisaRiaHttpRequestApiId;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.entrypoint.MisaRiaMainServerEntryPoint;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.manager.eventlog.MisaRiaEventLogManager;
import com.misaria.interfaces.manager.monitoring.MisaRiaMonitoringManager;
import com.misaria.interfaces.manager.technicalprocess.MisaRiaTechnicalProcessManager;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;
import com.misaria.interfaces.server.jnative.MisaRiaNativeServer;
import com.misaria.printstream.strategy.manager.main.MisaRiaMainServerPrintStreamManageStrategy;
import com.misaria.singleton.manager.MisaRiaSingletonManager;
import com.misaria.starter.logger.manager.ext.main.MisaRiaMainServerStarterLoggerManager;
import com.misaria.starter.main.interpreter.MisaRiaMainServerByteCommandInterpreterImpl;
import com.misaria.starter.main.interpreter.MisaRiaMainServerInformationBinaryCommandInterpreterImpl;
import com.misaria.starter.main.interpreter.MisaRiaMainServerInformationHttpCommandInterpreterImpl;
import com.misaria.starter.main.interpreter.MisaRiaMainServerTransmissionCommandInterpreterImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Starts the main server from its working directory &lt;home&gt;/start: reads
 * configuration/main.yml, fills the system container, creates the managers, runs the main-server
 * entry points each on a native socket server and starts the microservices set to start with it.
 * A JVM shutdown hook (also reached from the console's serverQuit) stops all of it.
 * <p>
 * Ports: JLRMC, queue, transmission and binary information are this server's own NODE_PEERS entry;
 * the section SERVERS of main.yml gives bindAddress (optional, all addresses when absent),
 * elasticHttpPort, informationHttpPort and the optional consolePort, proxyPort, redirectPort and
 * asynchronousJlrmcPort, and the elastic HTTP gateway's optional elasticHttpDefaultSequenceName.
 */
public class MisaRiaMainServerStarter {

    private static final String CONFIGURATION_FILE_NAME = "main.yml";
    private static final String SERVERS_SECTION = "SERVERS";
    /**
     * Handed to every server as the time it waits for its threads when stopping.
     */
    private static final int WAIT_TO_SHUTDOWN_THREADS_ON_STOP_IN_MILLIS = 10000;
    private static final int TECHNICAL_PROCESS_RESPONSE_TIME_IN_MILLIS = 5000;
    private static final int EVENT_LOG_CHECK_EXPIRE_TIME_IN_MILLIS = 10000;
    /**
     * 3600000 ms is one hour; expiry is checked every 10000 ms and the log is capped at 10 MB.
     */
    private static final int EVENT_LOG_EXPIRE_TIME_IN_MILLIS = 3600000;
    private static final int EVENT_LOG_MAXIMUM_SIZE_IN_MEGABYTES = 10;
    /**
     * Passed only to the asynchronous JLRMC entry point, together with a delay of 0 ms.
     */
    private static final int ASYNCHRONOUS_TASK_PROBES = 10;
    private static final int ASYNCHRONOUS_TASK_DELAY_IN_MILLIS = 0;

    /**
     * System.out until start has read the configuration, so a failure before that still prints;
     * stop closes the stream only once it has been replaced.
     */
    private PrintStream printStream = System.out;
    private String mainServerName;
    private MisaRiaMainServerPrintStreamManageStrategy misaRiaMainServerPrintStreamManageStrategy;
    private MisaRiaEventLogManager misaRiaEventLogManager;
    private MisaRiaBalancingMicroserviceProcessManagerImpl misaRiaMicroserviceProcessManager;
    private MisaRiaTechnicalProcessManager misaRiaTechnicalProcessManager;
    private MisaRiaMonitoringManager misaRiaMonitoringManager;
    private final List<MisaRiaMainServerEntryPoint> entryPoints = new ArrayList<>();
    private final List<MisaRiaNativeDefaultServerImpl> servers = new ArrayList<>();
    /**
     * volatile because quit writes it on a command thread and stop reads it on the shutdown hook
     * thread.
     */
    private volatile boolean stopForce;
    /**
     * Read and written only inside the synchronized block of stop, so the stop work runs once.
     */
    private boolean stopped;
    /**
     * Keeps the main thread alive until stop has done its work.
     */
    private final CountDownLatch stoppedLatch = new CountDownLatch(1);

    public static void main(String[] args) throws InterruptedException {
        MisaRiaMainServerStarter starter = new MisaRiaMainServerStarter();
        // The hook is added before start so that a start failing part way, or any System.exit,
        // still stops whatever was already built.
        Runtime.getRuntime().addShutdownHook(new Thread(starter::stop, "misaria-main-server-stop"));
        try {
            starter.start();
        } catch (Throwable th) {
            System.err.println("main server can not be started caused by:");
            th.printStackTrace();
            // the shutdown hook stops what was already started
            System.exit(1);
        }
        // Reached only after a successful start; blocks until stop counts the latch down.
        starter.stoppedLatch.await();
    }

    /**
     * Holds the same monitor as stop, so a hook firing during start waits until start returns or
     * throws before stopping anything.
     */
    public synchronized void start() throws Exception {
        // Throws if main.yml cannot be read, before mainServerName is set; stop then returns at
        // once because there is nothing to stop.
        MisaRiaMainServerConfiguration configuration = MisaRiaMainServerConfigurationUtil
                .generateAndSetToMainServerContainerMainServerConfigurationBasedOnConfigurationFile(CONFIGURATION_FILE_NAME);
        mainServerName = configuration.getMainServerName();
        // Replaces System.out so every later message also reaches the initializing log files.
        printStream = createInitializingPrintStream(configuration.getMisaRiaMainServerInitializingLoggerConfiguration());
        printStream.println("starting main server:" + mainServerName);

        // Must follow the name assignment, since both the container and the NODE_PEERS search use
        // mainServerName.
        MisaRiaMainServerInZoneConfiguration thisServer = fillSystemContainer(configuration);
        // Runs before any manager is created or started; it creates the log directories and can
        // fail start with an IOException.
        registerStarterLoggerManager(configuration.getMisaRiaMainServerProcessManagerConfiguration());
        createManagers(configuration);
        // Must precede createServers, whose entry point constructors look these interpreters up.
        registerInterpreters();
        // SECURE when server names are enabled in the entry points' secure info, DEFAULT
        // otherwise; every entry point gets the same type.
        createServers(thisServer, getServersSection(configuration), configuration.getMisaRiaMainServerEntryPointsSecureInfo().isServerNameEnable()
                ? MisaRiaSerializationType.SECURE : MisaRiaSerializationType.DEFAULT);

        // The event log manager starts before the process managers, the entry points and the
        // servers.
        misaRiaEventLogManager.start(printStream);
        misaRiaMicroserviceProcessManager.start(printStream);
        // Every server's port is passed to the process manager's check after that manager has
        // started and before any server listens.
        for (MisaRiaNativeServer server : servers) {
            misaRiaMicroserviceProcessManager.checkMainServersPortsConfiguration(server.getPort());
        }
        misaRiaTechnicalProcessManager.start(printStream);
        misaRiaMonitoringManager.start(printStream);
        // Entry points start before their servers begin accepting connections.
        for (MisaRiaMainServerEntryPoint entryPoint : entryPoints) {
            entryPoint.start();
        }
        for (MisaRiaNativeDefaultServerImpl server : servers) {
            server.start();
            printStream.println("server:" + server.getName() + " listens on port:" + server.getPort());
        }
        // Microservices start last, once every server listens; the summary text comes from the
        // process manager.
        printStream.println("microservices start summary:" + misaRiaMicroserviceProcessManager.startAllProcessesOnStartProcess(printStream));
        printStream.println("main server:" + mainServerName + " started");
    }

    /**
     * Stops the microservices, the managers and the servers; runs once (the shutdown hook).
     */
    public void stop() {
        synchronized (this) {
            // nothing to stop before main.yml was read
            if (stopped || mainServerName == null) {
                return;
            }
            // Set before any step so a second call, such as a hook after an earlier stop, returns
            // without doing anything.
            stopped = true;
            // Read once into a local so every step agrees, even if quit changes the flag
            // meanwhile.
            boolean force = stopForce;
            printStream.println("stopping main server:" + mainServerName + (force ? " by force" : ""));
            // Servers first stop accepting, so no new request arrives while microservices and
            // managers stop; commitStop further down completes this.
            for (MisaRiaNativeDefaultServerImpl server : servers) {
                runStep("stop accepting on server:" + server.getName(), () -> {
                    if (force) {
                        server.beginStopForce();
                    } else {
                        server.beginStop();
                    }
                });
            }
            // These null checks cover a start that failed before createManagers ran.
            if (misaRiaMicroserviceProcessManager != null) {
                runStep("stop microservices", () -> printStream.println("microservices stop summary:" + (force
                        ? misaRiaMicroserviceProcessManager.stopForceAllProcesses(printStream)
                        : misaRiaMicroserviceProcessManager.stopAllProcesses(true, printStream))));
                runStep("stop microservice process manager", () -> misaRiaMicroserviceProcessManager.stop(printStream));
            }
            if (misaRiaTechnicalProcessManager != null) {
                runStep("stop technical process manager", () -> misaRiaTechnicalProcessManager.stop(printStream));
            }
            if (misaRiaMonitoringManager != null) {
                runStep("stop monitoring manager", () -> misaRiaMonitoringManager.stop(printStream));
            }
            // Finishes the stop begun at the top, after the managers are down.
            for (MisaRiaNativeDefaultServerImpl server : servers) {
                runStep("stop server:" + server.getName(), server::commitStop);
            }
            // Entry points stop only after their servers have stopped.
            for (MisaRiaMainServerEntryPoint entryPoint : entryPoints) {
                runStep("stop entry point", entryPoint::stop);
            }
            // Stopped after everything else that was running.
            if (misaRiaEventLogManager != null) {
                runStep("stop event log manager", () -> misaRiaEventLogManager.stop(printStream));
            }
            printStream.println("main server:" + mainServerName + " stopped");
            // Closes the shared process output stream once no microservice is left writing to it.
            if (misaRiaMainServerPrintStreamManageStrategy != null) {
                misaRiaMainServerPrintStreamManageStrategy.close();
            }
            printStream.flush();
            // System.out itself is never closed; closing the initializing stream publishes any
            // unfinished line and closes its file handler while only flushing System.out.
            if (printStream != System.out) {
                printStream.close();
            }
        }
        // Releases main, which then returns and lets the JVM finish exiting.
        stoppedLatch.countDown();
    }

    /**
     * serverQuit and serverQuitForce of the console and the transmission session: the JVM exits on
     * another thread, so the command that asked for it can finish, and the shutdown hook stops.
     */
    private void quit(boolean force) {
        // Written before the thread starts, so the hook reads the requested mode.
        stopForce = force;
        // Exit code 0 in both modes; force only changes how stop proceeds.
        new Thread(() -> System.exit(0), "misaria-main-server-quit").start();
    }

    private PrintStream createInitializingPrintStream(MisaRiaMainServerInitializingLoggerConfiguration loggerConfiguration) throws Exception {
        // Builds the file pattern from the configured directory, name and extension and passes its
        // path to FileHandler, which rotates by size and file count.
        File filePattern = MisaRiaFileUtil.getInitializingLoggerFile(loggerConfiguration.getDirectoryPath(),
                loggerConfiguration.getFileName(), loggerConfiguration.getFileExtension());
        // Auto-flush flushes System.out on every println; UTF-8 matches the decoding of whole
        // lines inside the stream.
        return new PrintStream(new MisaRiaMainServerInitializingOutputStream(System.out, filePattern.getPath(),
                loggerConfiguration.getFileSizeInMB(), loggerConfiguration.getMaxFiles()), true, StandardCharsets.UTF_8);
    }

    /**
     * Puts process-wide settings into the system container singleton and returns this server's own
     * NODE_PEERS entry, which supplies the four fixed ports.
     */
    private MisaRiaMainServerInZoneConfiguration fillSystemContainer(MisaRiaMainServerConfiguration configuration) {
        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        // false marks this process as the main server rather than a microservice.
        misaRiaSystemContainer.setOnMicroservice(false);
        misaRiaSystemContainer.setMisaRiaLogger(MisaRiaSimpleGlobalServerLoggerImpl.getInstance());
        misaRiaSystemContainer.setMisaRiaSerializer(MisaRiaFSTSerializerImpl.getInstance());
        misaRiaSystemContainer.setClassLoader(MisaRiaMainServerStarter.class.getClassLoader());
        misaRiaSystemContainer.setConfigurationFileName(CONFIGURATION_FILE_NAME);
        misaRiaSystemContainer.setMainServerName(mainServerName);
        misaRiaSystemContainer.setMisaRiaMainServerInZoneConfigurations(configuration.getMisaRiaMainServersInZone());
        MisaRiaMainServerPropertiesConfiguration properties = configuration.getMisaRiaMainServerPropertiesConfiguration();
        misaRiaSystemContainer.setMaxRequestSizeInBytes(properties.getMaxRequestSizeInBytes());
        misaRiaSystemContainer.setBinaryProtocolBufferSizeInBytes(properties.getBinaryProtocolBufferSizeInBytes());
        misaRiaSystemContainer.setMaxResponseSizeInBytesDuringMicroserviceStart(properties.getMaxResponseSizeInBytesDuringMicroserviceStart());
        misaRiaSystemContainer.setMisaRiaLockManager(new MisaRiaDefaultLockManagerImpl());
        // The numbers are the expiry check interval, the expiry time and the size cap declared as
        // constants.
        misaRiaEventLogManager = new MisaRiaEventLogManagerImpl(EVENT_LOG_CHECK_EXPIRE_TIME_IN_MILLIS,
                EVENT_LOG_EXPIRE_TIME_IN_MILLIS, EVENT_LOG_MAXIMUM_SIZE_IN_MEGABYTES, misaRiaSystemContainer.getMisaRiaLogger());
        misaRiaSystemContainer.setMisaRiaEventLogManager(misaRiaEventLogManager);
        for (MisaRiaMainServerInZoneConfiguration mainServerInZone : configuration.getMisaRiaMainServersInZone()) {
            // Exact, case-sensitive match on the name; the first match wins when names repeat.
            if (mainServerName.equals(mainServerInZone.getName())) {
                return mainServerInZone;
            }
        }
        // An unmatched name aborts start before any manager or server exists.
        throw new IllegalStateException("NODE_PEERS in " + CONFIGURATION_FILE_NAME + " must list this main server:" + mainServerName);
    }

    /**
     * The process managers and their keepers write the processes' output under &lt;home&gt;/logs.
     */
    private void registerStarterLoggerManager(MisaRiaMainServerProcessManagerConfiguration processManagerConfiguration) throws IOException {
        // The working directory must be <home>/start: with it as ".", the canonical parent is
        // <home>, giving <home>/logs/server/main/microservices_out.log.
        File homeDirectory = new File(".").getCanonicalFile().getParentFile();
        File allProcessSystemOutFile = new File(homeDirectory, "logs" + File.separator + "server" + File.separator + "main"
                + File.separator + "microservices_out.log");
        // The keeper log directories come from the process manager configuration and are created
        // if missing.
        misaRiaMainServerPrintStreamManageStrategy = new MisaRiaMainServerPrintStreamManageStrategy(allProcessSystemOutFile.getPath(),
                processManagerConfiguration.getMisaRiaProcessManagerOSProcessesKeeperConfiguration().getLogPath(),
                processManagerConfiguration.getMisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration().getRestartLogPath());
        // Registered by name, not by class, so lookups must use exactly this string.
        MisaRiaSingletonManager.registerInstanceObjectByName("serverStarterLoggerContainer",
                new MisaRiaMainServerStarterLoggerManager(misaRiaMainServerPrintStreamManageStrategy));
    }

    private void createManagers(MisaRiaMainServerConfiguration configuration) {
        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        MisaRiaMainServerProcessManagerConfiguration processManagerConfiguration = configuration.getMisaRiaMainServerProcessManagerConfiguration();
        MisaRiaProcessManagerOSProcessesKeeperConfiguration osProcessesKeeper = processManagerConfiguration.getMisaRiaProcessManagerOSProcessesKeeperConfiguration();
        MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration memoryErrorsKeeper = processManagerConfiguration.getMisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration();
        MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration balancerSettings = configuration.getMisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration();

        // Reads the OS keeper, memory error keeper, port offset and load balancer settings; the
        // connection settings are null when main.yml has no external connections section.
        misaRiaMicroserviceProcessManager = new MisaRiaBalancingMicroserviceProcessManagerImpl(
                osProcessesKeeper.isCheckOSProcessAlive(), osProcessesKeeper.getHowOftenCheckingProcessInMillis(),
                memoryErrorsKeeper.isCheckMemoryErrors(), memoryErrorsKeeper.getHowOftenCheckingProcessInMillis(),
                processManagerConfiguration.isCheckAvailableOSMemoryOnMicroservicesStart(),
                processManagerConfiguration.getMicroservicesPortOffset(),
                balancerSettings.getSingleRequestRepeatsAmount(), balancerSettings.getHowOftenCheckingMicroservicesInMillis(),
                balancerSettings.getExternalHealthCheckPeriod(), balancerSettings.getExternalNodePeersStartCheckDelayInMillis(),
                toBalancerConnectionConfiguration(balancerSettings.getMisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration()));
        misaRiaSystemContainer.setMisaRiaMicroserviceProcessManager(misaRiaMicroserviceProcessManager);

        // Uses the OS keeper's alive check and interval, plus a fixed 5000 ms response time.
        misaRiaTechnicalProcessManager = new MisaRiaTechnicalProcessManagerImpl(osProcessesKeeper.isCheckOSProcessAlive(),
                osProcessesKeeper.getHowOftenCheckingProcessInMillis(), TECHNICAL_PROCESS_RESPONSE_TIME_IN_MILLIS);
        misaRiaSystemContainer.setMisaRiaTechnicalProcessManager(misaRiaTechnicalProcessManager);

        // Not put into the system container; it reaches the information interpreters through their
        // constructors.
        misaRiaMonitoringManager = new MisaRiaMonitoringManagerImpl(
                configuration.getMisaRiaMainServerMonitoringManagerConfiguration().getHowOftenRefreshAllEnvironmentStateInMillis(),
                configuration.getMisaRiaMainServerMonitoringManagerConfiguration().isJMXEnable());
    }

    private static MisaRiaBalancerConnectionToServerConfiguration toBalancerConnectionConfiguration(
            MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration externalConnections) {
        // An absent section yields null rather than an object with default values.
        if (externalConnections == null) {
            return null;
        }
        MisaRiaBalancerConnectionToServerConfiguration connection = new MisaRiaBalancerConnectionToServerConfiguration();
        connection.setConnectionTimeoutInMilliseconds(externalConnections.getConnectionTimeoutInMilliseconds());
        connection.setReadTimeoutInMilliseconds(externalConnections.getReadTimeoutInMilliseconds());
        connection.setKeepAlive(externalConnections.isKeepAlive());
        connection.setOOBInline(externalConnections.isOOBInline());
        connection.setTcpNoDelay(externalConnections.isTcpNoDelay());
        connection.setReuseAddress(externalConnections.isReuseAddress());
        connection.setSendBufferSize(externalConnections.getSendBufferSize());
        connection.setReceiveBufferSize(externalConnections.getReceiveBufferSize());
        connection.setSoLinger(externalConnections.getSoLinger());
        connection.setTrafficClass(externalConnections.getTrafficClass());
        return connection;
    }

    /**
     * The entry points look their interpreters up when they are constructed.
     */
    private void registerInterpreters() {
        // The quit callbacks let the interpreter end the server without a reference to the
        // starter: the first asks for a normal stop, the second for a forced one.
        MisaRiaMainServerByteCommandInterpreter byteCommandInterpreter = new MisaRiaMainServerByteCommandInterpreterImpl(
                misaRiaMicroserviceProcessManager, () -> quit(false), () -> quit(true));
        // Keyed by the interface class, so lookups must pass that exact class.
        MisaRiaSingletonManager.registerInstanceObjectByClass(MisaRiaMainServerByteCommandInterpreter.class, byteCommandInterpreter);
        // Wraps the byte interpreter, so the transmission path shares its quit callbacks and
        // process manager.
        MisaRiaSingletonManager.registerInstanceObjectByClass(MisaRiaMainServerTransmissionCommandInterpreter.class,
                new MisaRiaMainServerTransmissionCommandInterpreterImpl(byteCommandInterpreter));
        MisaRiaSingletonManager.registerInstanceObjectByClass(MisaRiaMainServerInformationBinaryCommandInterpreter.class,
                new MisaRiaMainServerInformationBinaryCommandInterpreterImpl(misaRiaMonitoringManager));
        MisaRiaSingletonManager.registerInstanceObjectByClass(MisaRiaMainServerInformationHttpCommandInterpreter.class,
                new MisaRiaMainServerInformationHttpCommandInterpreterImpl(misaRiaMonitoringManager));
    }

    /**
     * The order of the addServer calls is the order in which servers start, stop and appear in the
     * container's array; the raw Map is the SERVERS section as read from main.yml.
     */
    private void createServers(MisaRiaMainServerInZoneConfiguration thisServer, Map serversSection, MisaRiaSerializationType serializationType) {
        // Null when absent; a value that is not text fails the cast with ClassCastException.
        String bindAddress = (String) serversSection.get("bindAddress");
        addServer(bindAddress, thisServer.getJlrmcPort(), "JLRMC", MisaRiaEntryPointType.JLRMC,
                new MisaRiaJLRMCSynchronousMainServerEntryPointImpl(true), serializationType);
        addServer(bindAddress, thisServer.getQueuePort(), "QUEUE", MisaRiaEntryPointType.QUEUE,
                new MisaRiaQueueMainServerEntryPointImpl(true), serializationType);
        addServer(bindAddress, thisServer.getTransmissionPort(), "TRANSMISSION", MisaRiaEntryPointType.TRANSMISSION,
                new MisaRiaTransmissionMainServerEntryPointImpl(true), serializationType);
        // A null type keeps this entry point out of the container's map by type.
        addServer(bindAddress, thisServer.getInformationPort(), "INFORMATION_BINARY", null,
                new MisaRiaInformationBinaryMainServerEntryPointImpl(true), serializationType);
        // Required: a missing or non-integer port aborts start.
        addServer(bindAddress, getPort(serversSection, "informationHttpPort", true), "INFORMATION_HTTP", null,
                new MisaRiaInformationHttpMainServerEntryPointImpl(true), serializationType);
        addServer(bindAddress, getPort(serversSection, "elasticHttpPort", true), "ELASTIC_HTTP", null,
                createElasticHttpEntryPoint(serversSection), serializationType);
        // Optional ports: when absent, no server and no entry point are created for them.
        Integer consolePort = getPort(serversSection, "consolePort", false);
        if (consolePort != null) {
            addServer(bindAddress, consolePort, "CONSOLE", null,
                    new MisaRiaDESXMLInStreamOutGlobalCommandEntryPointImpl(true), serializationType);
        }
        Integer proxyPort = getPort(serversSection, "proxyPort", false);
        if (proxyPort != null) {
            // The proxy's two inner entry points go through configureEntryPoint, so start and stop
            // handle them too, but they get no server of their own.
            MisaRiaProxyMainServerEntryPointImpl proxyEntryPoint = new MisaRiaProxyMainServerEntryPointImpl(true);
            // in the order of MisaRiaHttpOrJlrmcInputStreamContentAnalyserImpl's indexes
            proxyEntryPoint.addMisaRiaMultiProcessEntryPoint(configureEntryPoint(new MisaRiaJLRMCSynchronousMainServerEntryPointImpl(true),
                    "PROXY", null, serializationType));
            // A separate instance from the one on elasticHttpPort, added second to match index 1
            // after JLRMC at index 0.
            proxyEntryPoint.addMisaRiaMultiProcessEntryPoint(configureEntryPoint(createElasticHttpEntryPoint(serversSection),
                    "PROXY", null, serializationType));
            proxyEntryPoint.registerInputStreamContentAnalyser(new MisaRiaHttpOrJlrmcInputStreamContentAnalyserImpl());
            addServer(bindAddress, proxyPort, "PROXY", null, proxyEntryPoint, serializationType);
        }
        Integer redirectPort = getPort(serversSection, "redirectPort", false);
        if (redirectPort != null) {
            addServer(bindAddress, redirectPort, "REDIRECT", null,
                    new MisaRiaRedirectMultiProcessEntryPointImpl(true), serializationType);
        }
        Integer asynchronousJlrmcPort = getPort(serversSection, "asynchronousJlrmcPort", false);
        if (asynchronousJlrmcPort != null) {
            // 10 probes and a delay of 0 ms; the port is the only setting read from main.yml.
            addServer(bindAddress, asynchronousJlrmcPort, "ASYNCHRONOUS_JLRMC", null, new MisaRiaSimpleJLRMCAsynchronousEntryPointImpl(
                    ASYNCHRONOUS_TASK_PROBES, ASYNCHRONOUS_TASK_DELAY_IN_MILLIS), serializationType);
        }
        // Copied into a new array once every server is added; later changes to the list are not
        // seen by the container.
        MisaRiaSystemContainer.getInstance().setMisaRiaServers(servers.toArray(new MisaRiaNativeServer[0]));
    }

    /**
     * The gateway hands each parameter on as its JSON or XML text: a request without the header
     * X-JLNS-Sequence-Name goes to the sequencer bean that SERVERS.elasticHttpDefaultSequenceName
     * names (optional), which turns the texts into the called method's types.
     */
    private static MisaRiaElasticHttpMainServerEntryPointImpl createElasticHttpEntryPoint(Map serversSection) {
        MisaRiaElasticHttpMainServerEntryPointImpl elasticHttpEntryPoint = new MisaRiaElasticHttpMainServerEntryPointImpl(true, true);
        elasticHttpEntryPoint.setDefaultApiId(MisaRiaHttpRequestApiId.RMC);
        // Null when the key is absent; a value that is not text fails the cast.
        elasticHttpEntryPoint.setDefaultSequenceName((String) serversSection.get("elasticHttpDefaultSequenceName"));
        return elasticHttpEntryPoint;
    }

    /**
     * Entry points of a type are also put in the system container's map (the process manager
     * reads the serialization type of the JLRMC and queue ones).
     */
    private MisaRiaMainServerEntryPoint configureEntryPoint(MisaRiaMainServerEntryPoint entryPoint, String name,
                                                          MisaRiaEntryPointType entryPointType, MisaRiaSerializationType serializationType) {
        entryPoint.setName(name);
        entryPoint.setSerializationType(serializationType);
        entryPoint.setMisaRiaMicroserviceProcessManager(misaRiaMicroserviceProcessManager);
        // Only typed entry points enter the map, and put replaces an earlier one of the same type,
        // so the proxy's untyped inner JLRMC entry point never displaces the JLRMC server's.
        if (entryPointType != null) {
            entryPoint.setMisaRiaEntryPointType(entryPointType);
            MisaRiaSystemContainer.getInstance().getMisaRiaMainServerEntryPointEnumMap().put(entryPointType, entryPoint);
        }
        // Every configured entry point, with or without a server of its own, is started by start
        // and stopped by stop.
        entryPoints.add(entryPoint);
        return entryPoint;
    }

    private void addServer(String bindAddress, int port, String name, MisaRiaEntryPointType entryPointType,
                           MisaRiaMainServerEntryPoint entryPoint, MisaRiaSerializationType serializationType) {
        // Configured before the server is built, so the server receives an entry point that
        // already has its name, type and process manager.
        configureEntryPoint(entryPoint, name, entryPointType, serializationType);
        MisaRiaNativeDefaultServerImpl server = new MisaRiaNativeDefaultServerImpl(name);
        server.setBindAddress(bindAddress);
        server.setPort(port);
        server.setMisaRiaEntryPoint(entryPoint);
        server.setMisaRiaEntryPointType(entryPointType);
        server.setWaitToShutdownThreadsOnStop(WAIT_TO_SHUTDOWN_THREADS_ON_STOP_IN_MILLIS);
        servers.add(server);
    }

    private static Map getServersSection(MisaRiaMainServerConfiguration configuration) {
        Object serversSection = configuration.getSourceConfigurationMap().get(SERVERS_SECTION);
        // instanceof also rejects a missing section, since null is not a Map.
        if (!(serversSection instanceof Map)) {
            throw new IllegalStateException(CONFIGURATION_FILE_NAME + " must have the section " + SERVERS_SECTION
                    + " with the ports elasticHttpPort and informationHttpPort");
        }
        return (Map) serversSection;
    }

    private static Integer getPort(Map serversSection, String key, boolean required) {
        Object port = serversSection.get(key);
        // A missing optional port gives null; a missing required one falls through to the check
        // below and fails.
        if (port == null && !required) {
            return null;
        }
        // Only an Integer passes; text, such as a port written in quotes, is rejected with the key
        // named in the message.
        if (!(port instanceof Integer)) {
            throw new IllegalStateException(CONFIGURATION_FILE_NAME + " section " + SERVERS_SECTION + " must give " + key + " as a number");
        }
        return (Integer) port;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so steps can call methods that
     * declare them.
     */
    private interface Step {
        void run() throws Exception;
    }

    private void runStep(String name, Step step) {
        try {
            step.run();
        } catch (Throwable th) {
            printStream.println("an error occurred during step:" + name + " caused by:");
            th.printStackTrace(printStream);
        }
    }
}
