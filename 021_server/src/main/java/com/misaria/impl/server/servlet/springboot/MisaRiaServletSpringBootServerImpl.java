/*
 * Runs a Spring Boot application inside this server by loading a launcher class through the class
 * loader given to setClassLoader and calling its main with an empty argument array. Before
 * launching, start registers a thread waiter and copies application.properties from that loader
 * into system properties. It then writes the configured port and context path under three keys,
 * computes a "logs" directory beside the working directory, and deletes that directory afterwards
 * on JDKs below 11. Stopping is split in two: beginStop blocks on the waiter and commitStop
 * unregisters it. Thread and session figures come from a notifier looked up in a singleton manager
 * on each call.
 */
package com.misaria.impl.server.servlet.springboot;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.notifier.interfaces.springboot.MisaRiaSpringBootNotifier;
import com.misaria.common.notifier.manager.springboot.MisaRiaSpringBootNotifierManager;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.property.MisaRiaSystemPropertyUtil;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.server.exception.MisaRiaServerException;
import com.misaria.interfaces.server.servlet.MisaRiaServletServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class MisaRiaServletSpringBootServerImpl implements MisaRiaServletServer {

    private boolean waitForFinishExecuteAllRequests;

    /**
     * default 60000 = 1 min
     */
    private int waitToShutdownThreadsOnStop = 60000;

    private int port;

    private String name;

    /**
     * Default launcher; setSpringBootLoaderClassName must be called before start for a different
     * class to be loaded.
     */
    private String springBootLoaderClassName = "org.springframework.boot.loader.WarLauncher";

    private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;

    private MisaRiaThreadWaiter misaRiaThreadWaiter;

    private MisaRiaLogger misaRiaLogger;

    private ClassLoader misaRiaClassLoader;

    /**
     * Set only after the launcher's main has returned without throwing, so a failed start leaves
     * it false and a later start runs every step again.
     */
    private volatile boolean isStarted = false;

    private MisaRiaSpringBootNotifierManager misaRiaSpringBootNotifierManager;

    private String context;

    /**
     * default value = true
     */
    private boolean isStartOnMainServerInitialize = true;

    public MisaRiaServletSpringBootServerImpl(String name) {
        this.name = name;
        this.misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.misaRiaSpringBootNotifierManager = MisaRiaSpringBootNotifierManager.getInstance();
    }

    @Override
    //START_SPRING_BOOT
    public void start() throws MisaRiaServerException {

        // A second start after a successful one does nothing.
        if (isStarted) {
            return;
        }

        // A new waiter is built on every start that gets this far; errors raised while it waits
        // are logged with code 1.
        misaRiaThreadWaiter = new MisaRiaThreadWaiter(
                this,
                waitToShutdownThreadsOnStop,
                new MisaRiaThreadActivityLogger() {
                    @Override
                    public void logError(String message, Throwable th) {
                        misaRiaLogger.log(
                                1,
                                LogMode.ERROR,
                                "an unexpected error occurred during waiting thread caused by:",
                                th
                        );
                    }
                }
        );

        misaRiaThreadWaiterManager.registerThread(misaRiaThreadWaiter);

        InputStream is = null;
        try {
            is = misaRiaClassLoader.getResourceAsStream("application.properties");
            if (is != null) {
                Properties properties = new Properties();
                properties.load(is);
                Set<Map.Entry<Object, Object>> entries = properties.entrySet();
                // Keys and values go through String.valueOf, so every entry is copied as text.
                for (Map.Entry entry : entries) {
                    MisaRiaSystemPropertyUtil.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        } catch (Throwable e) {
            misaRiaLogger.log(
                    12,
                    LogMode.ERROR,
                    "an error occurred during reading application.properties resources as input stream caused by:",
                    e);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                    misaRiaLogger.log(
                            13,
                            LogMode.ERROR,
                            "an error occurred during closing application.properties resources as input stream caused by:",
                            e);
                }
            }
        }

        // These are written after the file's entries, so for these keys the configured port and
        // context are the last values written.
        MisaRiaSystemPropertyUtil.setProperty("server.port", String.valueOf(port));
        MisaRiaSystemPropertyUtil.setProperty("server.context-path", context);
        MisaRiaSystemPropertyUtil.setProperty("server.servlet.contextPath", context);

        File file = null;
        try {
            // "logs" directory next to the current working directory
            file = MisaRiaFileCommonUtil.getFileFromPath(".");
            // Example: a working directory of /opt/app/bin canonicalizes to /opt/app/bin, its
            // parent is /opt/app, and the result is /opt/app/logs.
            file = new File(file.getCanonicalPath());
            file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "logs");
        } catch (Exception e) {
            // If resolving the path fails, file is left null or holding the unresolved "." file,
            // and the cleanup below uses whatever value it holds.
            misaRiaLogger.log(14,
                    LogMode.ERROR,
                    "an error occurred during " +
                            "checking bad logs file caused by:",
                    e);
        }

        try {

            // The launcher must have a public no-argument constructor and a main method taking
            // String[]; it gets an empty argument array. Any failure, including a missing class,
            // becomes a MisaRiaServerException, and isStarted stays false.
            Class springBootLoader = misaRiaClassLoader.loadClass(springBootLoaderClassName);

            Constructor ct = springBootLoader.getConstructor();

            Object o = ct.newInstance();

            // Whether start returns depends on main returning; isStarted is set only after that.
            MisaRiaUtil.invokeMethod(o, "main", new Object[]{new String[0]});

        } catch (Throwable e) {
            // Any failure while loading, constructing or invoking the launcher ends up here,
            // including a missing launcher class.
            throw new MisaRiaServerException(
                    "an unexpected error occurred during starting spring boot caused by:",
                    e);

        } finally {

            // on JDK below 11 remove the bad "logs" directory left after spring boot start
            try {

                // If version detection fails, the default of 11 makes the deletion below be
                // skipped.
                Integer jdkVersion = 11;//default

                try {
                    jdkVersion = MisaRiaOSUtil.getJavaMajorVersion();
                } catch (Throwable th) {
                    misaRiaLogger.log(
                            15,
                            LogMode.ERROR,
                            "an error occurred during " +
                                    "computing java specification version " +
                                    "caused by:",
                            th);
                }
                System.out.println("computed jdkVersion variable:" + jdkVersion);
                if (jdkVersion < 11) {

                    //JDK VERSION LESS THAN 11

                    if (file != null && file.exists()) {
                        System.out.println("bad log file exists try delete them:" + file.getCanonicalPath());
                        // Deletes the whole directory tree computed before launch.
                        MisaRiaFileUtil.deleteRecursive(file.getCanonicalPath());
                    }
                }
            } catch (Throwable th) {

                misaRiaLogger.log(16,
                        LogMode.ERROR,
                        "an error occurred during " +
                                "deleting bad logs file caused by:",
                        th);
            }
        }

        isStarted = true;
    }

    @Override
    //BEGIN_SPRING_BOOT_STOP_FORCE
    public void beginStopForce() throws MisaRiaServerException {


    }

    @Override
    //BEGIN_SPRING_BOOT_STOP
    public void beginStop() throws MisaRiaServerException {

        // Needs start to have created the waiter; before any start this field is null.
        misaRiaThreadWaiter.waitThread();
    }

    @Override
    //COMMIT_SPRING_BOOT_STOP
    public void commitStop() throws MisaRiaServerException {

        // The null check lets commitStop be called even if start never got far enough to register
        // a waiter.
        if (this.misaRiaThreadWaiter != null) {

            this.misaRiaThreadWaiterManager.unregisterThread(this.misaRiaThreadWaiter);
        }

    }

    @Override
    public void setPort(int port) {

        this.port = port;//SPRING BOOT PORT
    }

    @Override
    public int getPort() {
        return this.port;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {

        this.name = name;
    }

    @Override
    public long getActiveThreads() {

        // Each metric getter asks the manager for the current notifier on every call and returns
        // -1 while none is registered.
        MisaRiaSpringBootNotifier misaRiaSpringBootNotifier =
                this.misaRiaSpringBootNotifierManager.getMisaRiaSpringBootNotifier();

        if (misaRiaSpringBootNotifier != null) {
            return misaRiaSpringBootNotifier.getActiveThreads();
        }

        return -1;
    }

    @Override
    public long getMaxAvailableThreads() {

        MisaRiaSpringBootNotifier misaRiaSpringBootNotifier =
                this.misaRiaSpringBootNotifierManager.getMisaRiaSpringBootNotifier();

        if (misaRiaSpringBootNotifier != null) {
            return misaRiaSpringBootNotifier.getMaxAvailableThreads();
        }

        return -1;
    }

    @Override
    public long getActiveSessions() {

        MisaRiaSpringBootNotifier misaRiaSpringBootNotifier =
                this.misaRiaSpringBootNotifierManager.getMisaRiaSpringBootNotifier();

        if (misaRiaSpringBootNotifier != null) {
            return misaRiaSpringBootNotifier.getActiveSessions();
        }

        return -1;
    }

    @Override
    public void setClassLoader(ClassLoader currentThreadClassLoader) {
        // This loader serves both the application.properties lookup and the launcher class loading
        // in start, so it must be set before start.
        this.misaRiaClassLoader = currentThreadClassLoader;
    }

    @Override
    public void setContext(String context) {
        // Written by start under both server.context-path and server.servlet.contextPath.
        this.context = context;
    }

    @Override
    public String getContext() {
        return this.context;
    }

    @Override
    public boolean isStartOnMainServerInitialize() {
        return this.isStartOnMainServerInitialize;
    }

    @Override
    public void setStartOnMainServerInitialize(boolean startOnMainServerInitialize) {
        this.isStartOnMainServerInitialize = startOnMainServerInitialize;
    }

    @Override
    public boolean isWaitForFinishExecuteAllRequests() {
        return this.waitForFinishExecuteAllRequests;
    }

    @Override
    public void setWaitForFinishExecuteAllRequests(boolean waitForFinishExecuteAllRequests) {
        this.waitForFinishExecuteAllRequests = waitForFinishExecuteAllRequests;
    }

    @Override
    public int getWaitToShutdownThreadsOnStop() {
        return this.waitToShutdownThreadsOnStop;
    }

    @Override
    public void setWaitToShutdownThreadsOnStop(int waitToShutdownThreadsOnStop) {
        this.waitToShutdownThreadsOnStop = waitToShutdownThreadsOnStop;
    }

    @Override
    public String getSpringBootLoaderClassName() {
        return this.springBootLoaderClassName;
    }

    @Override
    public void setSpringBootLoaderClassName(String springBootLoaderClassName) {
        this.springBootLoaderClassName = springBootLoaderClassName;
    }
}
