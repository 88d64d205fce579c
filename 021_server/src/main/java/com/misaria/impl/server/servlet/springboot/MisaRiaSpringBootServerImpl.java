/*
 * Runs a Spring Boot application inside the current JVM as a servlet server. start sets the
 * JVM-wide server.port system property from the port field, loads the launcher class through the
 * thread's context class loader and invokes its main method by reflection. A MisaRiaThreadWrapper
 * registered with the shared MisaRiaThreadActivityManager tracks the server. beginStop and
 * beginStopForce both wait on that wrapper and commitStop unregisters it, so start must run first,
 * because the wrapper field is null before it.
 */
package com.misaria.impl.server.servlet.springboot;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.thread.MisaRiaThreadActivityManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.server.exception.MisaRiaServerException;
import com.misaria.interfaces.server.servlet.MisaRiaServletServer;

import java.lang.reflect.Constructor;

public class MisaRiaSpringBootServerImpl implements MisaRiaServletServer {

    private boolean waitForFinishExecuteAllRequests;
    /**
     * Passed to the MisaRiaThreadWrapper when start builds it, so a change after start does not
     * reach the running wrapper.
     */
    private int waitToShutdownThreadsOnStop=60000;
    private int port;
   private String name;
   /**
    * Loaded by start, so setSpringBootLoaderClassName must be called before start; any replacement
    * needs a public no-argument constructor and a main method.
    */
   private String springBootLoaderClassName="org.springframework.boot.loader.WarLauncher";
    private MisaRiaThreadActivityManager misaRiaThreadActivityManager;
    private MisaRiaThreadWrapper misaRiaThreadWrapper;
    private MisaRiaLogger misaRiaLogger;
    private String tempPath;

    /**
     * volatile so that a completed start on one thread is seen by start calls on other threads.
     */
    private volatile boolean isStarted = false;

    public MisaRiaSpringBootServerImpl(String name){
        this.name=name;
        misaRiaThreadActivityManager = MisaRiaThreadActivityManager.getInstance();
        misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
    }
    @Override
    public void start() throws MisaRiaServerException {
    // Once a start has succeeded, later calls return here without launching Spring Boot again.
    if (isStarted){
        return;
    }
    misaRiaThreadWrapper=new MisaRiaThreadWrapper(this,waitToShutdownThreadsOnStop,new MisaRiaThreadActivityLogger() {
        @Override
        public void logError(String message, Throwable th) {
            misaRiaLogger.log(1, LogMode.ERROR, "an unexpected error occurred during waiting thread caused by:", th);
        }
    });
    misaRiaThreadActivityManager.registerThread(misaRiaThreadWrapper);
    // Set before main runs so that Spring Boot can read it; as a system property it applies to the
    // whole JVM, so setPort must come before start.
    System.setProperty("server.port", String.valueOf(port));
    ClassLoader classLoader=Thread.currentThread().getContextClassLoader();
    try {
        // instantiate the Spring Boot launcher and run its main method
        Class springBootLoader=classLoader.loadClass(springBootLoaderClassName);
        Constructor ct=springBootLoader.getConstructor();
        Object o=ct.newInstance();
        // The empty String[] is wrapped in an Object[] as the single argument for main's String[]
        // parameter.
        MisaRiaUtil.invokeMethod(o,"main",new Object[]{new String[0]});

    }catch (Throwable th){
        // Any Throwable, Errors included, is rethrown as a MisaRiaServerException.
        throw new MisaRiaServerException("an unexpected error occurred during starting spring boot caused by:", th);
    }
    // Reached only when main returns without throwing, so a failed start leaves isStarted false
    // and start can be called again.
    isStarted =true;
    }

    @Override
    public void beginStopForce() throws MisaRiaServerException {
        misaRiaThreadWrapper.waitThread();
    }

    @Override
    public void beginStop() throws MisaRiaServerException {
        misaRiaThreadWrapper.waitThread();
    }

    @Override
    public void commitStop() throws MisaRiaServerException {
        // Covers the case where start never ran.
        if(misaRiaThreadWrapper!=null){
            misaRiaThreadActivityManager.unregisterThread(misaRiaThreadWrapper);
        }
    }

    @Override
    public void setPort(int port) {
        this.port=port;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name=name;
    }

    @Override
    public long getActiveThreads() {
        // Returns -1 instead of a count, as getMaxAvailableThreads also does.
        return -1;
    }

    @Override
    public long getMaxAvailableThreads() {
        return -1;
    }

    public boolean isWaitForFinishExecuteAllRequests() {
        return waitForFinishExecuteAllRequests;
    }

    public void setWaitForFinishExecuteAllRequests(boolean waitForFinishExecuteAllRequests) {
        this.waitForFinishExecuteAllRequests = waitForFinishExecuteAllRequests;
    }

    public int getWaitToShutdownThreadsOnStop() {
        return waitToShutdownThreadsOnStop;
    }

    public void setWaitToShutdownThreadsOnStop(int waitToShutdownThreadsOnStop) {
        this.waitToShutdownThreadsOnStop = waitToShutdownThreadsOnStop;
    }

    public String getSpringBootLoaderClassName() {
        return springBootLoaderClassName;
    }

    public void setSpringBootLoaderClassName(String springBootLoaderClassName) {
        this.springBootLoaderClassName = springBootLoaderClassName;
    }


    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }
}
