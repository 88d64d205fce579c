/*
 * Singleton that the start code fills through setters and the rest of the JVM reads through
 * getters. Most fields are plain, so their values must be set before the threads that read them
 * are started. The run-time flags are volatile and the microservice memory sum is an AtomicLong,
 * because those change while requests are being served. Some defaults let parts work before
 * configuration is loaded: the class loader of this class, non-zero protocol sizes and an empty
 * entry point map.
 */
package com.misaria.common.container.system;

import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.entrypoint.MisaRiaMainServerEntryPoint;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.eventlog.MisaRiaEventLogManager;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;
import com.misaria.interfaces.manager.technicalprocess.MisaRiaTechnicalProcessManager;
import com.misaria.interfaces.processor.inner.MisaRiaInnerServiceProcessor;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.server.jnative.MisaRiaNativeServer;

import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What every part of one JVM (the main server or a microservice) shares: its logger, its
 * serializer, its class loader and the protocol limits. The starts fill it.
 */
public class MisaRiaSystemContainer {

    /**
     * Built during class initialization, which the JVM runs once, so getInstance never returns
     * null.
     */
    private static final MisaRiaSystemContainer instance = new MisaRiaSystemContainer();

    /**
     * Not volatile. Another thread is only sure to see the value if it was set before that thread
     * was started or passed on through some other synchronization.
     */
    private MisaRiaLogger misaRiaLogger;
    private MisaRiaSerializer misaRiaSerializer;
    private MisaRiaLockManager misaRiaLockManager;
    private MisaRiaEventLogManager misaRiaEventLogManager;
    // a microservice's beans and the processor of its inner calls; null on the main server
    private MisaRiaApplicationContainer misaRiaApplicationContainer;
    private MisaRiaInnerServiceProcessor misaRiaInnerServiceProcessor;
    /**
     * False until the start code sets it.
     */
    private boolean onMicroservice;
    /**
     * Defaults to the loader of this class, so class lookups work even when no start code sets
     * one. setClassLoader changes it for every later reader.
     */
    private ClassLoader classLoader = MisaRiaSystemContainer.class.getClassLoader();
    private String configurationFileName;
    private String microserviceName;
    private String mainServerName;
    /**
     * The array is stored and returned by reference, so changing an element changes what every
     * caller sees.
     */
    private MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations;
    private String uniqueString;
    private boolean startParallel;
    // the protocol read loops need sizes above zero before the configuration is read
    private int binaryProtocolBufferSizeInBytes = 4096;
    /**
     * 50,000,000 bytes, about 47.7 MiB.
     */
    private int maxRequestSizeInBytes = 50000000;
    /**
     * 10,000,000 bytes, about 9.5 MiB.
     */
    private int maxResponseSizeInBytesDuringMicroserviceStart = 10000000;
    // the main server's parts; null in a microservice
    private MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager;
    private MisaRiaTechnicalProcessManager misaRiaTechnicalProcessManager;
    /**
     * Starts empty rather than null. EnumMap keeps its keys in enum order, and its put rejects a
     * null key.
     */
    private EnumMap<MisaRiaEntryPointType, MisaRiaMainServerEntryPoint> misaRiaMainServerEntryPointEnumMap = new EnumMap<>(MisaRiaEntryPointType.class);
    /**
     * Null until setMisaRiaServers is called.
     */
    private MisaRiaNativeServer[] misaRiaServers;
    // the -Xmx of the microservices started while the memory check is on
    private final AtomicLong currentMemorySizeForMicroservicesInBytes = new AtomicLong();
    /**
     * The three volatile flags are each read and written without a lock. Setting several of them
     * is not atomic as a group, so a reader may see one changed and another not yet changed.
     */
    private volatile boolean localMicroservicesAvailable = true;
    private volatile boolean mainServersDeactivatedForce;
    /**
     * Starts true, so isMainServerActivated reports true until something sets it false.
     */
    private volatile boolean mainServerActivated = true;

    private MisaRiaSystemContainer() {
    }

    public static MisaRiaSystemContainer getInstance() {
        return instance;
    }

    public MisaRiaLogger getMisaRiaLogger() {
        return misaRiaLogger;
    }

    public void setMisaRiaLogger(MisaRiaLogger misaRiaLogger) {
        this.misaRiaLogger = misaRiaLogger;
    }

    public MisaRiaSerializer getMisaRiaSerializer() {
        return misaRiaSerializer;
    }

    public void setMisaRiaSerializer(MisaRiaSerializer misaRiaSerializer) {
        this.misaRiaSerializer = misaRiaSerializer;
    }

    public MisaRiaLockManager getMisaRiaLockManager() {
        return misaRiaLockManager;
    }

    public void setMisaRiaLockManager(MisaRiaLockManager misaRiaLockManager) {
        this.misaRiaLockManager = misaRiaLockManager;
    }

    public MisaRiaEventLogManager getMisaRiaEventLogManager() {
        return misaRiaEventLogManager;
    }

    public void setMisaRiaEventLogManager(MisaRiaEventLogManager misaRiaEventLogManager) {
        this.misaRiaEventLogManager = misaRiaEventLogManager;
    }

    public MisaRiaApplicationContainer getMisaRiaApplicationContainer() {
        return misaRiaApplicationContainer;
    }

    public void setMisaRiaApplicationContainer(MisaRiaApplicationContainer misaRiaApplicationContainer) {
        this.misaRiaApplicationContainer = misaRiaApplicationContainer;
    }

    public MisaRiaInnerServiceProcessor getMisaRiaInnerServiceProcessor() {
        return misaRiaInnerServiceProcessor;
    }

    public void setMisaRiaInnerServiceProcessor(MisaRiaInnerServiceProcessor misaRiaInnerServiceProcessor) {
        this.misaRiaInnerServiceProcessor = misaRiaInnerServiceProcessor;
    }

    /**
     * True in a microservice process, false on the main server and in a client program.
     */
    public boolean isOnMicroservice() {
        return onMicroservice;
    }

    public void setOnMicroservice(boolean onMicroservice) {
        this.onMicroservice = onMicroservice;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public String getConfigurationFileName() {
        return configurationFileName;
    }

    public void setConfigurationFileName(String configurationFileName) {
        this.configurationFileName = configurationFileName;
    }

    public String getMicroserviceName() {
        return microserviceName;
    }

    public void setMicroserviceName(String microserviceName) {
        this.microserviceName = microserviceName;
    }

    public String getUniqueString() {
        return uniqueString;
    }

    public void setUniqueString(String uniqueString) {
        this.uniqueString = uniqueString;
    }

    public boolean isStartParallel() {
        return startParallel;
    }

    public void setStartParallel(boolean startParallel) {
        this.startParallel = startParallel;
    }

    public int getBinaryProtocolBufferSizeInBytes() {
        return binaryProtocolBufferSizeInBytes;
    }

    public void setBinaryProtocolBufferSizeInBytes(int binaryProtocolBufferSizeInBytes) {
        this.binaryProtocolBufferSizeInBytes = binaryProtocolBufferSizeInBytes;
    }

    public int getMaxRequestSizeInBytes() {
        return maxRequestSizeInBytes;
    }

    public void setMaxRequestSizeInBytes(int maxRequestSizeInBytes) {
        this.maxRequestSizeInBytes = maxRequestSizeInBytes;
    }

    public int getMaxResponseSizeInBytesDuringMicroserviceStart() {
        return maxResponseSizeInBytesDuringMicroserviceStart;
    }

    public void setMaxResponseSizeInBytesDuringMicroserviceStart(int maxResponseSizeInBytesDuringMicroserviceStart) {
        this.maxResponseSizeInBytesDuringMicroserviceStart = maxResponseSizeInBytesDuringMicroserviceStart;
    }

    public String getMainServerName() {
        return mainServerName;
    }

    public void setMainServerName(String mainServerName) {
        this.mainServerName = mainServerName;
    }

    public MisaRiaMainServerInZoneConfiguration[] getMisaRiaMainServerInZoneConfigurations() {
        return misaRiaMainServerInZoneConfigurations;
    }

    public void setMisaRiaMainServerInZoneConfigurations(MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations) {
        this.misaRiaMainServerInZoneConfigurations = misaRiaMainServerInZoneConfigurations;
    }

    public MisaRiaMicroserviceProcessManager getMisaRiaMicroserviceProcessManager() {
        return misaRiaMicroserviceProcessManager;
    }

    public void setMisaRiaMicroserviceProcessManager(MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager) {
        this.misaRiaMicroserviceProcessManager = misaRiaMicroserviceProcessManager;
    }

    public MisaRiaTechnicalProcessManager getMisaRiaTechnicalProcessManager() {
        return misaRiaTechnicalProcessManager;
    }

    public void setMisaRiaTechnicalProcessManager(MisaRiaTechnicalProcessManager misaRiaTechnicalProcessManager) {
        this.misaRiaTechnicalProcessManager = misaRiaTechnicalProcessManager;
    }

    /**
     * The main server's entry points by type; the process manager reads the serialization types
     * of the JLRMC and queue ones.
     */
    public EnumMap<MisaRiaEntryPointType, MisaRiaMainServerEntryPoint> getMisaRiaMainServerEntryPointEnumMap() {
        return misaRiaMainServerEntryPointEnumMap;
    }

    public void setMisaRiaMainServerEntryPointEnumMap(EnumMap<MisaRiaEntryPointType, MisaRiaMainServerEntryPoint> misaRiaMainServerEntryPointEnumMap) {
        // Replaces the map object itself. After a null is passed here,
        // getMisaRiaMainServerEntryPointEnumMap returns null.
        this.misaRiaMainServerEntryPointEnumMap = misaRiaMainServerEntryPointEnumMap;
    }

    /**
     * The main server's running socket servers.
     */
    public MisaRiaNativeServer[] getMisaRiaServers() {
        return misaRiaServers;
    }

    public void setMisaRiaServers(MisaRiaNativeServer[] misaRiaServers) {
        this.misaRiaServers = misaRiaServers;
    }

    public Long getCurrentMemorySizeForMicroservicesInBytes() {
        // Boxes the current sum into a Long on each call; another thread may change the sum right
        // after it is read.
        return currentMemorySizeForMicroservicesInBytes.get();
    }

    public void increaseCurrentMemorySizeForMicroservicesInBytes(Long memorySizeInBytes) {
        // A null argument is ignored and leaves the sum unchanged.
        if (memorySizeInBytes != null) {
            // Atomic add, so concurrent increases are all counted.
            currentMemorySizeForMicroservicesInBytes.addAndGet(memorySizeInBytes);
        }
    }

    /**
     * Never goes below zero.
     */
    public void decreaseCurrentMemorySizeForMicroservicesInBytes(Long memorySizeInBytes) {
        if (memorySizeInBytes != null) {
            // updateAndGet reruns the lambda if another thread changed the value in between, so
            // the lambda must have no side effects. The clamp keeps the result at zero or above.
            // For example, with 512 MiB recorded and 768 MiB removed, max(0, -256 MiB) stores 0.
            currentMemorySizeForMicroservicesInBytes.updateAndGet(current -> Math.max(0L, current - memorySizeInBytes));
        }
    }

    /**
     * False while all local microservices are withdrawn from routing.
     */
    public boolean isLocalMicroservicesAvailable() {
        return localMicroservicesAvailable;
    }

    public void setLocalMicroservicesAvailable(boolean localMicroservicesAvailable) {
        this.localMicroservicesAvailable = localMicroservicesAvailable;
    }

    /**
     * True while this main server is withdrawn from its zone by force.
     */
    public boolean isMainServersDeactivatedForce() {
        return mainServersDeactivatedForce;
    }

    public void setMainServersDeactivatedForce(boolean mainServersDeactivatedForce) {
        this.mainServersDeactivatedForce = mainServersDeactivatedForce;
    }

    public boolean isMainServerActivated() {
        return mainServerActivated;
    }

    public void setMainServerActivated(boolean mainServerActivated) {
        this.mainServerActivated = mainServerActivated;
    }
}
