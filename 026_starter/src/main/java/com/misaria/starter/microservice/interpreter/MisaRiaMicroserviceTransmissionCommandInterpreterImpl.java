/*
 * Every command from the main server enters through doCommand, which checks the command's type,
 * dispatches on its operation type to one private handler and always returns a transmission
 * output: any failure becomes a global error carrying the stack as text instead of being thrown.
 * The handlers share the volatile server, entry point, container and processor fields. The
 * synchronized start methods fill these fields only after every step has succeeded, so a failed
 * start can be sent again. Order matters: additional information must come before START_SERVERS,
 * because the serialization types are read only when the entry points are built, and the main
 * server name and zone updates must come before the load balancer refresh. The application
 * container may start before or after the servers, since a later container start hands its
 * processor to entry points that already run, and the stop command marks the interpreter as
 * stopping before it ends the process on a separate thread.
 */
package com.misaria.starter.microservice.interpreter;

import com.misaria.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreter;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.MisaRiaMicroserviceTransmissionInput;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.MisaRiaMicroserviceTransmissionOutput;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionStartServersIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.out.MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.out.MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.out.MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut;
import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.configuration.microservice.additional.MisaRiaMicroserviceAdditionalConfigurationFromMainServer;
import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.enums.additional.MisaRiaAdditionalInformationKey;
import com.misaria.common.enums.serialize.MisaRiaCommonSerializationType;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.common.notifier.manager.generic.MisaRiaGenericNotifierManager;
import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.entrypoint.microservice.base.MisaRiaBaseAbstractMicroserviceEntryPoint;
import com.misaria.impl.entrypoint.microservice.jlrmc.MisaRiaJLRMCMicroserviceEntryPointImpl;
import com.misaria.impl.entrypoint.microservice.queue.MisaRiaQueueMicroserviceEntryPointImpl;
import com.misaria.impl.processor.MisaRiaDefaultServiceProcessorImpl;
import com.misaria.impl.processor.inner.MisaRiaDefaultInnerServiceProcessorImpl;
import com.misaria.impl.server.jnative.defaults.MisaRiaNativeDefaultServerImpl;
import com.misaria.impl.server.servlet.springboot.MisaRiaServletSpringBootServerImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.configuration.microservice.container.application.MisaRiaAbstractApplicationContainerProducer;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.container.application.configuration.MisaRiaBeanConfiguration;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Runs in a microservice process the commands the main server sends to its transmission port:
 * it keeps the microservice's JLRMC and queue servers, its application container and service
 * processor (a SERVLET microservice: its Spring Boot application instead, on the service port), and
 * ends the process on the stop command. The load balancers it knows are the
 * application container's beans of type MisaRiaBaseLoadBalancer that MisaRiaBeanConfiguration names.
 */
public class MisaRiaMicroserviceTransmissionCommandInterpreterImpl implements MisaRiaMicroserviceTransmissionCommandInterpreter {

    /**
     * Bind address of the JLRMC and queue servers, so they accept connections only on the loopback
     * interface.
     */
    private static final String MICROSERVICE_HOST_NAME = "localhost";
    /**
     * Each JLRMC and queue server gets this many threads, and waits up to the next value's
     * milliseconds for them when it is stopped.
     */
    private static final int SERVER_THREAD_POOL_SIZE = 128;
    private static final int WAIT_TO_SHUTDOWN_THREADS_ON_STOP_IN_MILLIS = 10000;
    /**
     * Constructor arguments of the queue entry point, passed in the order declared here.
     */
    private static final int QUEUE_THREAD_AMOUNT = 16;
    private static final int QUEUE_HOW_OFTEN_CHECKING_SERVER_IN_MILLIS = 5000;
    private static final int QUEUE_REPEATS_AMOUNT = 3;
    private static final int QUEUE_TIME_TO_WAIT_BETWEEN_REPEAT_PROBE_IN_MILLIS = 500;

    /**
     * The JLRMC server listens on this port; for a SERVLET microservice the Spring Boot
     * application listens on it instead.
     */
    private final int servicePort;
    private final int queuePort;
    /**
     * Started in startRegisteredResources and stopped in stopRegisteredResources, together with
     * the load balancers.
     */
    private final MisaRiaGenericNotifierManager misaRiaGenericNotifierManager;
    private final MisaRiaLogger misaRiaLogger;

    /**
     * Stay DEFAULT unless additional information names another type, and take effect only on entry
     * points built after that, by startServers.
     */
    private volatile MisaRiaSerializationType jlrmcSerializationType = MisaRiaSerializationType.DEFAULT;
    private volatile MisaRiaSerializationType queueSerializationType = MisaRiaSerializationType.DEFAULT;

    /**
     * The server fields are volatile because the synchronized start and stop methods write them
     * while doCommand and the exit thread read them without the lock.
     */
    private volatile MisaRiaNativeDefaultServerImpl transmissionServer;
    private volatile MisaRiaNativeDefaultServerImpl jlrmcServer;
    private volatile MisaRiaNativeDefaultServerImpl queueServer;
    private volatile MisaRiaServletSpringBootServerImpl servletServer;
    /**
     * Kept so that startApplicationContainer can hand a processor to entry points that already
     * run, and so that the stop command can stop them.
     */
    private volatile MisaRiaJLRMCMicroserviceEntryPointImpl jlrmcEntryPoint;
    private volatile MisaRiaQueueMicroserviceEntryPointImpl queueEntryPoint;
    /**
     * Null until startApplicationContainer succeeds; until then getLoadBalancers finds no load
     * balancers and getRemotelyBeanNames returns an empty set.
     */
    private volatile MisaRiaApplicationContainer misaRiaApplicationContainer;
    private volatile MisaRiaServiceProcessor misaRiaServiceProcessor;
    /**
     * Once true it stays true: every later command except ECHO is refused, so nothing can start
     * again while the process is ending.
     */
    private volatile boolean stopping;

    public MisaRiaMicroserviceTransmissionCommandInterpreterImpl(int servicePort, int queuePort,
                                                                MisaRiaGenericNotifierManager misaRiaGenericNotifierManager) {
        this.servicePort = servicePort;
        this.queuePort = queuePort;
        this.misaRiaGenericNotifierManager = misaRiaGenericNotifierManager;
        // The logger is taken once from the system container singleton, which must therefore exist
        // before this interpreter is built.
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
    }

    /**
     * The server this interpreter's commands arrive on; it is stopped last, when the process ends.
     */
    public void setTransmissionServer(MisaRiaNativeDefaultServerImpl transmissionServer) {
        this.transmissionServer = transmissionServer;
    }

    @Override
    public Object doCommand(Object command, PrintStream printStream) {
        // One output object is returned on every path; the catch block turns it into an error
        // answer.
        MisaRiaMicroserviceTransmissionOutput output = new MisaRiaMicroserviceTransmissionOutput();
        // Declared outside the try so that the error log can name the operation; it is still null
        // when the command is not an input object.
        MisaRiaMicroserviceTransmissionCommandInterpreterOperationType operationType = null;
        try {
            if (!(command instanceof MisaRiaMicroserviceTransmissionInput)) {
                throw new IllegalArgumentException("command must be a MisaRiaMicroserviceTransmissionInput but is:" + command);
            }
            MisaRiaMicroserviceTransmissionInput input = (MisaRiaMicroserviceTransmissionInput) command;
            operationType = input.getMisaRiaMicroserviceTransmissionCommandInterpreterOperationType();
            if (operationType == null) {
                throw new IllegalArgumentException("command has no operation type");
            }
            // ECHO is still answered while stopping, so the main server can tell the process is
            // alive until it exits.
            if (stopping && operationType != MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.ECHO) {
                throw new IllegalStateException("microservice:" + getMicroserviceName() + " is stopping, command:" + operationType + " refused");
            }
            Object in = input.getInput();
            // A wrong input class reaches the catch block as a ClassCastException and comes back
            // as a global error, like any other failure.
            switch (operationType) {
                case ECHO:
                    break;
                case UPDATE_MAIN_SERVER_IN_ZONE_CONFIGURATIONS_ON_SYSTEM_CONTAINER:
                    MisaRiaSystemContainer.getInstance().setMisaRiaMainServerInZoneConfigurations(
                            ((MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn) required(in, operationType))
                                    .getMisaRiaMainServerInZoneConfigurations());
                    break;
                case UPDATE_MAIN_SERVER_NAME_ON_SYSTEM_CONTAINER:
                    MisaRiaSystemContainer.getInstance().setMainServerName(
                            ((MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn) required(in, operationType)).getMainServerName());
                    break;
                case ADD_ADDTIONAL_INFORMATION_TO_MICROSERVICE_CONFIGURATION_FROM_MAIN_SERVER:
                    addAdditionalInformation((MisaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn) required(in, operationType));
                    break;
                case START_SERVERS:
                    // A missing input counts as a request to start, and only an input whose
                    // isDoOperation is false skips the start.
                    if (in == null || ((MisaRiaMicroserviceTransmissionStartServersIn) in).isDoOperation()) {
                        startServers(printStream);
                    }
                    break;
                case START_APPLICATION_CONTAINER:
                    startApplicationContainer(printStream);
                    break;
                case START_REGISTERED_RESOURCES:
                    startRegisteredResources(printStream);
                    break;
                case STOP_REGISTERED_RESOURCES:
                    stopRegisteredResources(printStream);
                    break;
                case STOP_SERVERS_AND_SHUTDOWN_PROCESS:
                    stopServersAndShutdownProcess(printStream);
                    break;
                case REDIRECT_SYSTEM_OUT_AND_ERR:
                    redirectSystemOutAndErr(printStream);
                    break;
                case GET_MICROSERVICE_SYSTEM_PROPERTIES:
                    output.setOutput(getMicroserviceSystemProperties());
                    break;
                case GET_REMOTELY_BEAN_NAMES:
                    MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn beanNamesIn = (MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn) in;
                    // Only an explicit Boolean.FALSE skips the call; a null input or a null flag
                    // both count as true.
                    if (beanNamesIn == null || !Boolean.FALSE.equals(beanNamesIn.getDoOperation())) {
                        output.setOutput(getRemotelyBeanNames());
                    }
                    break;
                case GET_MICROSERVICE_LOAD_BALANCERS_SERVICE_REPOSITORY:
                    output.setOutput(getLoadBalancersServiceRepository());
                    break;
                case UPDATE_MAIN_SERVERS_SETTINGS_IN_REGISTERED_LOAD_BALANCERS:
                    MisaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn settingsIn =
                            (MisaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn) in;
                    if (settingsIn == null || !Boolean.FALSE.equals(settingsIn.getDoOperation())) {
                        updateMainServersSettingsInLoadBalancers(printStream);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("operation:" + operationType + " is not supported");
            }
        } catch (Throwable th) {
            // Catching Throwable keeps errors such as a failed class load from escaping to the
            // transmission server; the answer then carries no output, only the error flag and the
            // stack text.
            misaRiaLogger.log(1, LogMode.ERROR, "microservice:" + getMicroserviceName() + " can not execute command:" + operationType + " caused by:", th);
            output.setOutput(null);
            output.setGlobalError(true);
            output.setThrowableStackAsString(MisaRiaUtil.getStringFromThrowable(th));
        }
        return output;
    }

    /**
     * Used by the commands that cannot act without input; START_SERVERS and the two DoOperation
     * commands accept null instead.
     */
    private static Object required(Object in, MisaRiaMicroserviceTransmissionCommandInterpreterOperationType operationType) {
        if (in == null) {
            throw new IllegalArgumentException("command:" + operationType + " carries no input");
        }
        return in;
    }

    /**
     * Merges the main server's map into this process: the two serialization types go to this
     * interpreter's fields, the memory error paths to the microservice configuration, and the size
     * limits to the system container.
     */
    private void addAdditionalInformation(MisaRiaMicroserviceAddAdditionalInformationToMicroserviceConfigurationFromMainServerIn in) {
        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        MisaRiaMicroserviceConfiguration configuration = MisaRiaMicroserviceContainer.getInstance().getMisaRiaMicroserviceConfiguration();
        MisaRiaMicroserviceAdditionalConfigurationFromMainServer additional = configuration.getMisaRiaMicroserviceAdditionalConfigurationFromMainServer();
        // The additional configuration object is created on first use, so later calls add to the
        // same one instead of replacing it.
        if (additional == null) {
            additional = new MisaRiaMicroserviceAdditionalConfigurationFromMainServer();
            configuration.setMisaRiaMicroserviceAdditionalConfigurationFromMainServer(additional);
        }
        // Keys absent from the map leave earlier values as they were, so the main server can send
        // the settings in several commands.
        for (Map.Entry<MisaRiaAdditionalInformationKey, Object> entry : in.getAdditionalInformationMap().entrySet()) {
            Object value = entry.getValue();
            // A null key or value is skipped, so it never clears a value that was set earlier.
            if (value == null || entry.getKey() == null) {
                continue;
            }
            switch (entry.getKey()) {
                case MICROSERVICE_JLRMC_ENTRY_POINT_SERIALIZATION_TYPE:
                    // This only records the type; entry points already running keep the type they
                    // were given when startServers built them.
                    jlrmcSerializationType = toSerializationType((MisaRiaCommonSerializationType) value);
                    break;
                case MICROSERVICE_QUEUE_ENTRY_POINT_SERIALIZATION_TYPE:
                    queueSerializationType = toSerializationType((MisaRiaCommonSerializationType) value);
                    break;
                case MEMORY_ERRORS_PATH:
                    additional.setMemoryErrorsPath((String) value);
                    break;
                case MEMORY_ERRORS_ARCHIVE_PATH:
                    additional.setMemoryErrorsArchivePath((String) value);
                    break;
                case MAX_REQUEST_SIZE_IN_BYTES_IN_MICROSERVICE:
                    // Any Number is accepted; intValue drops a fraction and wraps a long above
                    // Integer.MAX_VALUE, so a value of 3000000000L would arrive negative.
                    misaRiaSystemContainer.setMaxRequestSizeInBytes(((Number) value).intValue());
                    break;
                case BINARY_PROTOCOL_BUFFER_SIZE_IN_BYTES:
                    misaRiaSystemContainer.setBinaryProtocolBufferSizeInBytes(((Number) value).intValue());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps one enum to the other by equal getName values, so the two enums must keep matching
     * names; a name with no match fails the whole command.
     */
    private static MisaRiaSerializationType toSerializationType(MisaRiaCommonSerializationType misaRiaCommonSerializationType) {
        for (MisaRiaSerializationType misaRiaSerializationType : MisaRiaSerializationType.values()) {
            if (misaRiaSerializationType.getName().equals(misaRiaCommonSerializationType.getName())) {
                return misaRiaSerializationType;
            }
        }
        throw new IllegalArgumentException("unknown serialization type:" + misaRiaCommonSerializationType);
    }

    /**
     * Synchronized with the other start and stop methods, so two START_SERVERS commands cannot
     * both build servers.
     */
    private synchronized void startServers(PrintStream printStream) throws Exception {
        // A second START_SERVERS only prints a note, whichever kind of server the first one
        // started.
        if (jlrmcServer != null || servletServer != null) {
            printStream.println("servers of microservice:" + getMicroserviceName() + " are already started");
            return;
        }
        MisaRiaCommonMicroserviceType type = MisaRiaMicroserviceContainer.getInstance().getMisaRiaMicroserviceConfiguration().getMisaRiaCommonMicroserviceType();
        // A SERVLET microservice gets no JLRMC or queue server, and its Spring Boot application
        // takes the service port.
        if (type == MisaRiaCommonMicroserviceType.SERVLET) {
            startServletServer(printStream);
            return;
        }
        // Any type other than SERVLET or NATIVE fails here, before any entry point or server
        // exists.
        if (type != MisaRiaCommonMicroserviceType.NATIVE) {
            throw new IllegalStateException("microservice:" + getMicroserviceName() + " of type:" + type + " has no servers in this process, only NATIVE ones have");
        }
        MisaRiaJLRMCMicroserviceEntryPointImpl jlrmc = new MisaRiaJLRMCMicroserviceEntryPointImpl();
        MisaRiaQueueMicroserviceEntryPointImpl queue = new MisaRiaQueueMicroserviceEntryPointImpl(QUEUE_THREAD_AMOUNT,
                QUEUE_HOW_OFTEN_CHECKING_SERVER_IN_MILLIS, QUEUE_REPEATS_AMOUNT, QUEUE_TIME_TO_WAIT_BETWEEN_REPEAT_PROBE_IN_MILLIS);
        // The entry points are started before their servers so they are ready when the first
        // request arrives; misaRiaServiceProcessor is still null here if the application container
        // has not started yet.
        prepareEntryPoint(jlrmc, jlrmcSerializationType);
        prepareEntryPoint(queue, queueSerializationType);
        MisaRiaNativeDefaultServerImpl jlrmcNativeServer = createServer("jlrmc", servicePort, jlrmc, MisaRiaEntryPointType.JLRMC);
        MisaRiaNativeDefaultServerImpl queueNativeServer = createServer("queue", queuePort, queue, MisaRiaEntryPointType.QUEUE);
        // The JLRMC server starts first; if it fails, nothing is left to undo except the two entry
        // points, which stay started.
        jlrmcNativeServer.start();
        try {
            queueNativeServer.start();
        } catch (Exception e) {
            // When the queue server cannot start, the JLRMC server is stopped forcibly and both
            // entry points are stopped, so the port is released and the command can be sent again.
            stopServer(jlrmcNativeServer, true);
            jlrmc.stop();
            queue.stop();
            throw e;
        }
        // The fields are set only after both servers run, so a half-started state is never seen as
        // "already started" by a retry.
        jlrmcEntryPoint = jlrmc;
        queueEntryPoint = queue;
        jlrmcServer = jlrmcNativeServer;
        queueServer = queueNativeServer;
        printStream.println("microservice:" + getMicroserviceName() + " listens for jlrmc on port:" + servicePort + " and for queue on port:" + queuePort);
    }

    /**
     * The Spring Boot application of a SERVLET microservice, started by Spring Boot's WarLauncher
     * (loaded from the application's executable war, which is on this process's class path before
     * server-lib/spring-boot-starter) on the service port, with the context path /&lt;name&gt;; the
     * server also puts port and context path in the system properties, where the main server reads
     * the context path.
     */
    private void startServletServer(PrintStream printStream) throws Exception {
        // Nothing is stored unless start returns; if it throws, servletServer stays null and a
        // later START_SERVERS tries again.
        MisaRiaServletSpringBootServerImpl server = new MisaRiaServletSpringBootServerImpl(
                "microservice " + getMicroserviceName() + " servlet server");
        server.setPort(servicePort);
        server.setContext("/" + getMicroserviceName());
        server.setClassLoader(MisaRiaSystemContainer.getInstance().getClassLoader());
        // The context class loader is saved here and restored whether or not the start succeeds,
        // so the transmission thread does not keep the application's loader.
        Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        try {
            server.start();
        } finally {
            // the launcher leaves the application's class loader on the thread that started it
            thread.setContextClassLoader(previousClassLoader);
        }
        servletServer = server;
        printStream.println("microservice:" + getMicroserviceName() + " listens for http on port:" + servicePort
                + " with context path:" + server.getContext());
    }

    /**
     * Type and processor must be set before start, because the entry point begins serving with
     * what it holds at that moment.
     */
    private void prepareEntryPoint(MisaRiaBaseAbstractMicroserviceEntryPoint entryPoint, MisaRiaSerializationType misaRiaSerializationType) {
        entryPoint.setSerializationType(misaRiaSerializationType);
        entryPoint.setMisaRiaServiceProcessor(misaRiaServiceProcessor);
        entryPoint.start();
    }

    /**
     * A native server of this microservice named after it, with the class loader of the system
     * container; it listens on the address the main server reaches its microservices at.
     */
    public static MisaRiaNativeDefaultServerImpl createServer(String kind, int port, MisaRiaBaseAbstractMicroserviceEntryPoint entryPoint,
                                                              MisaRiaEntryPointType misaRiaEntryPointType) {
        // The false argument is passed as it stands for both the JLRMC and the queue server.
        MisaRiaNativeDefaultServerImpl server = new MisaRiaNativeDefaultServerImpl(
                "microservice " + MisaRiaSystemContainer.getInstance().getMicroserviceName() + " " + kind + " server", false);
        server.setPort(port);
        // Each server runs up to SERVER_THREAD_POOL_SIZE request threads, and waits
        // WAIT_TO_SHUTDOWN_THREADS_ON_STOP_IN_MILLIS milliseconds for them when stopped.
        server.setBindAddress(MICROSERVICE_HOST_NAME);
        server.setMisaRiaEntryPoint(entryPoint);
        server.setMisaRiaEntryPointType(misaRiaEntryPointType);
        server.setThreadPoolSize(SERVER_THREAD_POOL_SIZE);
        server.setWaitToShutdownThreadsOnStop(WAIT_TO_SHUTDOWN_THREADS_ON_STOP_IN_MILLIS);
        return server;
    }

    /**
     * Makes the producer the microservice configuration names, puts its container in the system
     * container, starts it and builds the service processor over it.
     */
    private synchronized void startApplicationContainer(PrintStream printStream) throws Exception {
        // Guarded like startServers: a second START_APPLICATION_CONTAINER only prints a note and
        // leaves the running container alone.
        if (misaRiaApplicationContainer != null) {
            printStream.println("application container of microservice:" + getMicroserviceName() + " is already started");
            return;
        }
        MisaRiaMicroserviceConfiguration configuration = MisaRiaMicroserviceContainer.getInstance().getMisaRiaMicroserviceConfiguration();
        String producerClassName = configuration.getMisaRiaMicroservicePropertiesConfiguration().getApplicationContainerProducerClassName();
        // A null or blank class name fails with a message that names the property to set; the name
        // is trimmed before it is loaded.
        if (producerClassName == null || producerClassName.trim().equals("")) {
            throw new IllegalStateException("microservice:" + getMicroserviceName()
                    + " names no application container producer (PROPERTIES.applicationContainerProducerClassName)");
        }
        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        ClassLoader classLoader = misaRiaSystemContainer.getClassLoader();
        Thread thread = Thread.currentThread();
        ClassLoader previousClassLoader = thread.getContextClassLoader();
        // The system container's class loader is made the context loader while the producer class
        // loads and the container starts, so code inside them resolves classes from it; the
        // finally block restores the previous loader.
        thread.setContextClassLoader(classLoader);
        try {
            Class<?> producerClass = Class.forName(producerClassName.trim(), true, classLoader);
            // Checked before instantiation, so a wrong class fails with a clear message; the
            // producer also needs a public no-argument constructor.
            if (!MisaRiaAbstractApplicationContainerProducer.class.isAssignableFrom(producerClass)) {
                throw new IllegalStateException("class:" + producerClassName + " does not extend " + MisaRiaAbstractApplicationContainerProducer.class.getName());
            }
            MisaRiaAbstractApplicationContainerProducer producer =
                    (MisaRiaAbstractApplicationContainerProducer) producerClass.getConstructor().newInstance();
            MisaRiaApplicationContainer container = producer.produceMisaRiaApplicationContainer();
            if (container == null) {
                throw new IllegalStateException("producer:" + producerClassName + " gave no application container");
            }
            // These system container settings are made before container.start, so the beans see
            // the microservice mode, the inner processor and the container while they start.
            misaRiaSystemContainer.setOnMicroservice(true);
            misaRiaSystemContainer.setMisaRiaInnerServiceProcessor(new MisaRiaDefaultInnerServiceProcessorImpl());
            misaRiaSystemContainer.setMisaRiaApplicationContainer(container);
            try {
                container.start();
            } catch (Exception e) {
                // On a failed start the container is removed from the system container again,
                // while the microservice flag and inner processor stay set; the exception becomes
                // the command's error answer.
                misaRiaSystemContainer.setMisaRiaApplicationContainer(null);
                throw e;
            }
            // The processor is built and its before method called before it is published, so entry
            // points never receive a processor that is not yet prepared.
            MisaRiaDefaultServiceProcessorImpl processor = new MisaRiaDefaultServiceProcessorImpl();
            processor.setMisaRiaApplicationContainer(container);
            processor.before();
            misaRiaApplicationContainer = container;
            misaRiaServiceProcessor = processor;
            // Entry points started earlier by START_SERVERS were given a null processor; they get
            // the new one here.
            if (jlrmcEntryPoint != null) {
                jlrmcEntryPoint.setMisaRiaServiceProcessor(processor);
            }
            if (queueEntryPoint != null) {
                queueEntryPoint.setMisaRiaServiceProcessor(processor);
            }
        } finally {
            thread.setContextClassLoader(previousClassLoader);
        }
        printStream.println("application container of microservice:" + getMicroserviceName() + " started by producer:" + producerClassName);
    }

    /**
     * Notifiers start first, then each load balancer in the order of the container's remote bean
     * names; the first exception stops the loop and leaves the remaining balancers unstarted.
     */
    private void startRegisteredResources(PrintStream printStream) {
        misaRiaGenericNotifierManager.startGenericNotifiers();
        for (Map.Entry<String, MisaRiaBaseLoadBalancer> entry : getLoadBalancers().entrySet()) {
            entry.getValue().start();
            printStream.println("load balancer:" + entry.getKey() + " started");
        }
    }

    /**
     * Unlike the start, every balancer and then the notifiers are always tried; only
     * RuntimeExceptions are caught, and a checked exception passes straight to doCommand.
     */
    private void stopRegisteredResources(PrintStream printStream) {
        RuntimeException firstError = null;
        for (Map.Entry<String, MisaRiaBaseLoadBalancer> entry : getLoadBalancers().entrySet()) {
            try {
                entry.getValue().stop();
                printStream.println("load balancer:" + entry.getKey() + " stopped");
            } catch (RuntimeException e) {
                // Only the first error is kept and rethrown at the end; later ones are dropped
                // without a log, and the balancers that stopped are still reported on the stream.
                firstError = firstError == null ? e : firstError;
            }
        }
        try {
            misaRiaGenericNotifierManager.stopGenericNotifiers();
        } catch (RuntimeException e) {
            firstError = firstError == null ? e : firstError;
        }
        // Thrown only after everything has been tried, so one failing balancer does not keep the
        // rest or the notifiers running.
        if (firstError != null) {
            throw firstError;
        }
    }

    /**
     * Stops the JLRMC and queue servers and the application container now; the transmission server
     * and the process end on another thread, once this command's answer has gone out.
     */
    private synchronized void stopServersAndShutdownProcess(PrintStream printStream) {
        // Set first, so commands arriving while the shutdown runs are refused instead of starting
        // new servers.
        stopping = true;
        // The JLRMC and queue servers stop gracefully, unlike the transmission server, which is
        // stopped forcibly later; stopServer skips a server that was never started.
        stopServer(jlrmcServer, false);
        stopServer(queueServer, false);
        if (servletServer != null) {
            // the application itself closes in its shutdown hook when the process exits
            try {
                servletServer.beginStopForce();
                servletServer.commitStop();
            } catch (Throwable th) {
                misaRiaLogger.log(6, LogMode.ERROR, "server:" + servletServer.getName() + " can not be stopped caused by:", th);
            }
        }
        // These stops share one try block: if one throws, the ones after it are skipped and the
        // error is only logged, and the process still ends.
        try {
            if (jlrmcEntryPoint != null) {
                jlrmcEntryPoint.stop();
            }
            if (queueEntryPoint != null) {
                queueEntryPoint.stop();
            }
            if (misaRiaApplicationContainer != null) {
                misaRiaApplicationContainer.stop();
            }
        } catch (Throwable th) {
            misaRiaLogger.log(2, LogMode.ERROR, "microservice:" + getMicroserviceName() + " can not stop cleanly caused by:", th);
        }
        printStream.println("microservice:" + getMicroserviceName() + " stopped its servers and ends its process");
        // The exit runs on its own thread so that this method returns and the answer can still be
        // written back through the transmission server before it stops.
        Thread exitThread = new Thread(() -> {
            // waits a moment at most for the answer to this command to go out
            stopServer(transmissionServer, true);
            misaRiaLogger.log(3, LogMode.INFO, "microservice:" + getMicroserviceName() + " process ends");
            // The exit status is always 0, even when some server or the container failed to stop.
            System.exit(0);
        }, "misaria-microservice-exit");
        exitThread.start();
    }

    /**
     * Null-safe and never throws: a failing stop is only logged, so the shutdown goes on with the
     * next server.
     */
    private void stopServer(MisaRiaNativeDefaultServerImpl server, boolean force) {
        if (server == null) {
            return;
        }
        try {
            if (force) {
                server.beginStopForce();
            } else {
                server.beginStop();
            }
            server.commitStop();
        } catch (Throwable th) {
            misaRiaLogger.log(4, LogMode.ERROR, "server:" + server.getName() + " can not be stopped caused by:", th);
        }
    }

    /**
     * From now on the process's standard output and error go to
     * &lt;home&gt;/logs/server/local/&lt;name&gt;/system_out.log (appended).
     */
    private synchronized void redirectSystemOutAndErr(PrintStream printStream) throws IOException {
        // The home is the parent of the canonical working directory, so a process started in
        // /opt/misaria/bin writes to /opt/misaria/logs/server/local/<name>/system_out.log.
        File home = new File("").getCanonicalFile().getParentFile();
        File directory = new File(home, "logs" + File.separator + "server" + File.separator + "local" + File.separator + getMicroserviceName());
        // After a failed mkdirs the directory is checked again, since a concurrent creator makes
        // mkdirs return false although the directory now exists.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("can not create directory:" + directory.getAbsolutePath());
        }
        File file = new File(directory, "system_out.log");
        PrintStream filePrintStream = new PrintStream(new FileOutputStream(file, true), true, StandardCharsets.UTF_8);
        // The old streams are flushed first, so text already buffered goes to where it was meant
        // to go before the swap.
        System.out.flush();
        System.err.flush();
        System.setOut(filePrintStream);
        System.setErr(filePrintStream);
        printStream.println("standard output and error of microservice:" + getMicroserviceName() + " go to:" + file.getAbsolutePath());
    }

    /**
     * A copy of the string properties, so that nothing unserializable goes back.
     */
    private static MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut getMicroserviceSystemProperties() {
        Properties properties = new Properties();
        // stringPropertyNames includes the names that only come from defaults, and leaves out
        // entries whose key or value is not a String.
        for (String name : System.getProperties().stringPropertyNames()) {
            properties.setProperty(name, System.getProperty(name));
        }
        MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut out = new MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut();
        out.setProperties(properties);
        return out;
    }

    private MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut getRemotelyBeanNames() {
        MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut out = new MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut();
        // The TreeSet sorts the names and drops duplicates; with no container, or one that is not
        // a MisaRiaBeanConfiguration, the answer is an empty set, not an error.
        TreeSet<String> names = new TreeSet<>();
        MisaRiaApplicationContainer container = misaRiaApplicationContainer;
        // The field is read once into a local, so one check and one use see the same container
        // even if another thread sets it in between.
        if (container instanceof MisaRiaBeanConfiguration) {
            names.addAll(((MisaRiaBeanConfiguration) container).getRemotelyBeanNames());
        }
        out.setRemoteBeanNamesSet(names);
        return out;
    }

    /**
     * The service repository of each load balancer, by its bean name.
     */
    private MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut getLoadBalancersServiceRepository() {
        // Each repository is copied into its own HashMap, so the answer is a snapshot taken at
        // this moment rather than the balancer's live map.
        HashMap<String, Map> repositoryMap = new HashMap<>();
        for (Map.Entry<String, MisaRiaBaseLoadBalancer> entry : getLoadBalancers().entrySet()) {
            repositoryMap.put(entry.getKey(), new HashMap<>(entry.getValue().getServiceRepositoryMap()));
        }
        MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut out =
                new MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut();
        out.setRepositoryMap(repositoryMap);
        return out;
    }

    /**
     * The balancers read the main server name and the zone from the system container, which the
     * update commands have just changed; a refresh makes them use them now.
     */
    private void updateMainServersSettingsInLoadBalancers(PrintStream printStream) {
        // Each balancer is refreshed in turn; an exception stops the loop, and the balancers after
        // it keep their old settings.
        for (Map.Entry<String, MisaRiaBaseLoadBalancer> entry : getLoadBalancers().entrySet()) {
            entry.getValue().refresh();
            printStream.println("load balancer:" + entry.getKey() + " refreshed with main server:"
                    + MisaRiaSystemContainer.getInstance().getMainServerName());
        }
    }

    /**
     * Built anew on every call, in the order of the remote bean names, so it follows the container
     * as it is now; it is empty before the container starts.
     */
    private Map<String, MisaRiaBaseLoadBalancer> getLoadBalancers() {
        Map<String, MisaRiaBaseLoadBalancer> loadBalancers = new LinkedHashMap<>();
        MisaRiaApplicationContainer container = misaRiaApplicationContainer;
        if (!(container instanceof MisaRiaBeanConfiguration)) {
            return loadBalancers;
        }
        // Only beans named as remote are considered, and of those only the ones that are
        // MisaRiaBaseLoadBalancer instances.
        for (String beanName : ((MisaRiaBeanConfiguration) container).getRemotelyBeanNames()) {
            try {
                Object bean = container.getObject(beanName);
                if (bean instanceof MisaRiaBaseLoadBalancer) {
                    loadBalancers.put(beanName, (MisaRiaBaseLoadBalancer) bean);
                }
            } catch (Exception e) {
                // A bean that cannot be got is logged and skipped, so one broken bean does not
                // fail the whole command.
                misaRiaLogger.log(5, LogMode.WARN, "bean:" + beanName + " can not be got caused by:", e);
            }
        }
        return loadBalancers;
    }

    /**
     * Read from the system container on every call, so messages use the current name.
     */
    private static String getMicroserviceName() {
        return MisaRiaSystemContainer.getInstance().getMicroserviceName();
    }
}
