package com.misaria.common.container.system;

import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.eventlog.MisaRiaEventLogManager;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.processor.inner.MisaRiaInnerServiceProcessor;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

/**
 * What every part of one JVM (the main server or a microservice) shares: its logger, its
 * serializer, its class loader and the protocol limits. The starts fill it.
 */
public class MisaRiaSystemContainer {

    private static final MisaRiaSystemContainer instance = new MisaRiaSystemContainer();

    private MisaRiaLogger misaRiaLogger;
    private MisaRiaSerializer misaRiaSerializer;
    private MisaRiaLockManager misaRiaLockManager;
    private MisaRiaEventLogManager misaRiaEventLogManager;
    // a microservice's beans and the processor of its inner calls; null on the main server
    private MisaRiaApplicationContainer misaRiaApplicationContainer;
    private MisaRiaInnerServiceProcessor misaRiaInnerServiceProcessor;
    private boolean onMicroservice;
    private ClassLoader classLoader = MisaRiaSystemContainer.class.getClassLoader();
    private String configurationFileName;
    private String microserviceName;
    private String mainServerName;
    private MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations;
    private String uniqueString;
    private boolean startParallel;
    // the protocol read loops need sizes above zero before the configuration is read
    private int binaryProtocolBufferSizeInBytes = 4096;
    private int maxRequestSizeInBytes = 50000000;
    private int maxResponseSizeInBytesDuringMicroserviceStart = 10000000;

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
}
