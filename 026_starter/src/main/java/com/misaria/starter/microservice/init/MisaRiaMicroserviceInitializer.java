/*
 * Runs once per process. main prints the process id between tags and calls init. It then prints
 * tags on both standard streams that report success or failure, each followed by an end-of-stream
 * marker. init checks the eight arguments and fills the system container. It installs the logger,
 * the serializer and a class loader over the microservice's copied files, then loads and checks
 * the configuration. Next it registers the notifier manager and the command interpreter as
 * singletons and starts the transmission server. Any exception from init takes the error path,
 * which exits with status 1.
 */
package com.misaria.starter.microservice.init;

import com.misaria.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreter;
import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.notifier.manager.generic.MisaRiaGenericNotifierManager;
import com.misaria.impl.entrypoint.microservice.transmission.MisaRiaTransmissionMicroserviceEntryPointImpl;
import com.misaria.impl.logger.impl.simple.printstream.application.MisaRiaSimpleApplicationLoggerImpl;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.impl.server.jnative.defaults.MisaRiaNativeDefaultServerImpl;
import com.misaria.impl.util.configuration.microservice.MisaRiaMicroserviceConfigurationUtil;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.singleton.manager.MisaRiaSingletonManager;
import com.misaria.starter.microservice.interpreter.MisaRiaMicroserviceTransmissionCommandInterpreterImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * The main class of a microservice process, started by the main server's process manager as
 * {@code init <name> <configFileName> <servicePort> <queuePort> <transmissionPort> <logMode> <tempPath>}
 * with the working directory &lt;home&gt;/start. It fills the system and microservice containers,
 * listens on the transmission port for the main server's commands and then tells the main server,
 * on its standard output and error, that it is ready (or why it is not).
 */
public final class MisaRiaMicroserviceInitializer {

    /**
     * These tags are printed verbatim on the standard streams. The id sits between the start and
     * end tags on a single line, e.g. the start tag, 4242, then the end tag.
     */
    static final String PROCESS_ID_START_TAG = "[JLPIT]-[PROCESS_ID]";
    static final String PROCESS_ID_END_TAG = "[/PROCESS_ID]-[/JLPIT]";
    static final String INIT_SUCCESS_TAG = "[JLPIOST]-[PROCESS_INIT_SUCCESS]-[/JLPIOST]";
    static final String INIT_ERROR_TAG = "[JLPIOST]-[PROCESS_INIT_ERROR]-[/JLPIOST]";
    static final String END_OF_STREAM_TAG = "[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]";

    /**
     * The number of worker threads, set on the transmission server before it starts.
     */
    private static final int TRANSMISSION_SERVER_THREAD_POOL_SIZE = 16;

    private MisaRiaMicroserviceInitializer() {
    }

    public static void main(String[] args) {
        // the id first, so that the main server can end this process whatever happens next
        System.out.println(PROCESS_ID_START_TAG + ProcessHandle.current().pid() + PROCESS_ID_END_TAG);
        System.out.flush();
        try {
            init(args);
        } catch (Throwable th) {
            th.printStackTrace(System.err);
            System.err.println(INIT_ERROR_TAG);
            System.err.println(END_OF_STREAM_TAG);
            System.err.flush();
            System.out.println(END_OF_STREAM_TAG);
            System.out.flush();
            System.exit(1);
        }
        // On success the tag and marker go to standard output first, then the marker to standard
        // error. On both paths each stream ends with the end marker.
        System.out.println(INIT_SUCCESS_TAG);
        System.out.println(END_OF_STREAM_TAG);
        System.out.flush();
        System.err.println(END_OF_STREAM_TAG);
        System.err.flush();
    }

    private static void init(String[] args) throws Exception {
        // Exactly eight arguments are required, with "init" first; any other count fails before
        // anything is set. parseInt and LogMode.valueOf below throw on a bad number or an unknown
        // mode, and main reports that as an init error.
        if (args == null || args.length != 8 || !"init".equals(args[0])) {
            throw new IllegalArgumentException("arguments must be: init <name> <configFileName> <servicePort> <queuePort>"
                    + " <transmissionPort> <logMode> <tempPath>");
        }
        String microserviceName = args[1];
        String configurationFileName = args[2];
        int servicePort = Integer.parseInt(args[3]);
        int queuePort = Integer.parseInt(args[4]);
        int transmissionPort = Integer.parseInt(args[5]);
        // The mode is trimmed and upper-cased first, so " info" matches INFO.
        LogMode logMode = LogMode.valueOf(args[6].trim().toUpperCase());
        String tempPath = args[7];

        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        misaRiaSystemContainer.setMicroserviceName(microserviceName);
        misaRiaSystemContainer.setConfigurationFileName(configurationFileName);
        misaRiaSystemContainer.setOnMicroservice(true);
        // Joins the name, pid and start time, e.g. "orders_4242_" followed by the current
        // milliseconds.
        misaRiaSystemContainer.setUniqueString(microserviceName + "_" + ProcessHandle.current().pid() + "_" + System.currentTimeMillis());
        // the main server copies this process's output only once it has started it: the log goes to
        // <home>/logs/server/local/<name>/run
        MisaRiaSimpleApplicationLoggerImpl.initializeWithLogMode(logMode);
        MisaRiaLogger misaRiaLogger = MisaRiaSimpleApplicationLoggerImpl.getInstance();
        misaRiaSystemContainer.setMisaRiaLogger(misaRiaLogger);
        misaRiaSystemContainer.setMisaRiaSerializer(MisaRiaFSTSerializerImpl.getInstance());
        // The loader is set on the container and as this thread's context loader before the
        // configuration is generated. Every later step in init runs with it in place.
        ClassLoader classLoader = createClassLoader(tempPath);
        misaRiaSystemContainer.setClassLoader(classLoader);
        Thread.currentThread().setContextClassLoader(classLoader);

        MisaRiaMicroserviceConfiguration configuration = MisaRiaMicroserviceConfigurationUtil.generateMisaRiaMicroserviceConfiguration(microserviceName);
        // The file name from the arguments must equal the one named by the generated
        // configuration. A mismatch throws, so a process started with the wrong file reports an
        // init error instead of listening.
        if (!configurationFileName.equals(configuration.getMisaRiaCommonMicroserviceType().getConfigurationFileName())) {
            throw new IllegalArgumentException("microservice:" + microserviceName + " is configured by "
                    + configuration.getMisaRiaCommonMicroserviceType().getConfigurationFileName() + ", not by " + configurationFileName);
        }
        MisaRiaMicroserviceContainer.getInstance().setMisaRiaMicroserviceConfiguration(configuration);

        // The notifier manager is registered before the interpreter is built with it. The
        // interpreter is registered under its interface class. Both happen before the transmission
        // server starts.
        MisaRiaGenericNotifierManager misaRiaGenericNotifierManager = new MisaRiaGenericNotifierManager();
        MisaRiaSingletonManager.registerInstanceObjectByClass(MisaRiaGenericNotifierManager.class, misaRiaGenericNotifierManager);
        MisaRiaMicroserviceTransmissionCommandInterpreterImpl interpreter =
                new MisaRiaMicroserviceTransmissionCommandInterpreterImpl(servicePort, queuePort, misaRiaGenericNotifierManager);
        MisaRiaSingletonManager.registerInstanceObjectByClass(MisaRiaMicroserviceTransmissionCommandInterpreter.class, interpreter);

        MisaRiaNativeDefaultServerImpl transmissionServer = MisaRiaMicroserviceTransmissionCommandInterpreterImpl.createServer(
                "transmission", transmissionPort, new MisaRiaTransmissionMicroserviceEntryPointImpl(), MisaRiaEntryPointType.TRANSMISSION);
        // The pool size is set before start, and the interpreter is handed the server only after
        // start returns.
        transmissionServer.setThreadPoolSize(TRANSMISSION_SERVER_THREAD_POOL_SIZE);
        transmissionServer.start();
        interpreter.setTransmissionServer(transmissionServer);
        // This line is logged only once the server has started. An earlier exception skips it, and
        // main prints the error tag instead.
        misaRiaLogger.log(1, LogMode.INFO, "microservice:" + microserviceName + " listens for the main server on transmission port:"
                + transmissionPort + ", its jlrmc port is:" + servicePort + " and queue port:" + queuePort);
    }

    /**
     * The microservice's files as the process manager copied them to tempPath: the directory itself
     * and every jar under it, over the class path the process was started with.
     */
    private static ClassLoader createClassLoader(String tempPath) throws IOException {
        // With no usable directory (null, empty, or not a directory), the process keeps its own
        // loader and no files are added.
        ClassLoader parent = MisaRiaMicroserviceInitializer.class.getClassLoader();
        File directory = tempPath == null || tempPath.equals("") ? null : new File(tempPath);
        if (directory == null || !directory.isDirectory()) {
            return parent;
        }
        List<URL> urls = new ArrayList<>();
        // The directory's URL comes first, so its loose class files are searched before the jars.
        // Under URLClassLoader's usual delegation the parent loader is still asked first.
        urls.add(directory.getCanonicalFile().toURI().toURL());
        addJars(directory, urls);
        return new URLClassLoader(urls.toArray(new URL[0]), parent);
    }

    private static void addJars(File directory, List<URL> urls) throws IOException {
        // listFiles returns null when the directory cannot be read. That directory is then skipped
        // instead of failing init.
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        // Subdirectories are walked recursively. Every file whose name ends in ".jar", at any
        // depth, is added by its canonical path, in listFiles order.
        for (File file : files) {
            if (file.isDirectory()) {
                addJars(file, urls);
            } else if (file.getName().endsWith(".jar")) {
                urls.add(file.getCanonicalFile().toURI().toURL());
            }
        }
    }
}
