/*
 * Holds thirty start, supervision and socket settings for one microservice in a serializable bean,
 * with no logic beyond getters and setters. Each field reads Java's default of null, false or 0
 * until a setter runs, so this class itself supplies no defaults. Every field is a String or a
 * primitive, so serialization never fails on this object's own content when it travels inside
 * MisaRiaMicroserviceConfiguration.
 */
package com.misaria.common.configuration.microservice.properties;

import java.io.Serializable;

/**
 * The PROPERTIES section of a microservice's configuration: how its JVM is started, kept and
 * reached. MisaRiaMicroserviceConfigurationUtil fills it, with its defaults for missing keys.
 */
public class MisaRiaMicroservicePropertiesConfiguration implements Serializable {

    /**
     * Fixed, so adding a field keeps old streams readable, with the new field left at its default;
     * removing or retyping a field can break them.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Free-form string; no format is checked here.
     */
    private String platformVersion;
    private boolean startOnMainServerInitialize;
    /**
     * The class imposes no range on this priority and does not detect equal values across
     * microservices.
     */
    private int priorityStartOnMainServerInitialize;
    /**
     * The three wait times are in milliseconds and independent; each reads 0 when unset, and
     * nothing requires them to be positive or ordered.
     */
    private int waitForProcessInitResponseTimeInMillis;
    private int waitForProcessStartResponseTimeInMillis;
    private int waitForProcessDestroyResponseTimeInMillis;
    /**
     * Kept as a String, not an enum, so any text is accepted, and an unknown mode goes unnoticed
     * until something interprets it.
     */
    private String startLogMode;
    /**
     * archiveOnStart and allFilesToJVMAppClassLoader are primitive, so both read false when unset.
     */
    private boolean archiveOnStart;
    private boolean allFilesToJVMAppClassLoader;
    private String checkAvailableScript;
    /**
     * Class name string; nothing here loads or checks it, so a wrong name surfaces only where it
     * is used.
     */
    private String applicationContainerProducerClassName;
    private String javaExecutablePath;
    private String additionalClassPath;
    /**
     * Primary and secondary JVM options are single strings, not lists, so any splitting into
     * separate arguments happens outside this class.
     */
    private String primaryJvmOptions;
    private String secondaryJvmOptions;
    private boolean heapDump;
    /**
     * jmxEnabled and jmxOptions are independent: options can be set while the flag is false, and
     * nothing checks that the two agree.
     */
    private boolean jmxEnabled;
    private String jmxOptions;
    /**
     * maxProbeCount and percentageIncrease are ints without bounds; 0 when unset, and a negative
     * value is stored as given.
     */
    private int maxProbeCount;
    /**
     * Whole-number percentage stored as an int, so a fraction such as 12.5 cannot be expressed.
     */
    private int percentageIncrease;
    /**
     * The socket settings from here to the end mirror those of the main server's external
     * connections, but this copy starts each timeout at 0 instead of 1000 and 30000.
     */
    private int connectionSocketTimeoutInMillis;
    private int readTimeoutInMillis;
    private boolean keepAlive;
    private boolean oobInline;
    private boolean tcpNoDelay;
    private boolean reuseAddress;
    /**
     * Buffer sizes, linger and traffic class are ints without range checks; a value such as -1 is
     * stored unchanged.
     */
    private int sendBufferSize;
    private int receiveBufferSize;
    private int soLinger;
    private int trafficClass;

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public boolean isStartOnMainServerInitialize() {
        return startOnMainServerInitialize;
    }

    public void setStartOnMainServerInitialize(boolean startOnMainServerInitialize) {
        this.startOnMainServerInitialize = startOnMainServerInitialize;
    }

    public int getPriorityStartOnMainServerInitialize() {
        return priorityStartOnMainServerInitialize;
    }

    public void setPriorityStartOnMainServerInitialize(int priorityStartOnMainServerInitialize) {
        this.priorityStartOnMainServerInitialize = priorityStartOnMainServerInitialize;
    }

    public int getWaitForProcessInitResponseTimeInMillis() {
        return waitForProcessInitResponseTimeInMillis;
    }

    public void setWaitForProcessInitResponseTimeInMillis(int waitForProcessInitResponseTimeInMillis) {
        this.waitForProcessInitResponseTimeInMillis = waitForProcessInitResponseTimeInMillis;
    }

    public int getWaitForProcessStartResponseTimeInMillis() {
        return waitForProcessStartResponseTimeInMillis;
    }

    public void setWaitForProcessStartResponseTimeInMillis(int waitForProcessStartResponseTimeInMillis) {
        this.waitForProcessStartResponseTimeInMillis = waitForProcessStartResponseTimeInMillis;
    }

    public int getWaitForProcessDestroyResponseTimeInMillis() {
        return waitForProcessDestroyResponseTimeInMillis;
    }

    public void setWaitForProcessDestroyResponseTimeInMillis(int waitForProcessDestroyResponseTimeInMillis) {
        this.waitForProcessDestroyResponseTimeInMillis = waitForProcessDestroyResponseTimeInMillis;
    }

    public String getStartLogMode() {
        return startLogMode;
    }

    public void setStartLogMode(String startLogMode) {
        this.startLogMode = startLogMode;
    }

    public boolean isArchiveOnStart() {
        return archiveOnStart;
    }

    public void setArchiveOnStart(boolean archiveOnStart) {
        this.archiveOnStart = archiveOnStart;
    }

    public boolean isAllFilesToJVMAppClassLoader() {
        return allFilesToJVMAppClassLoader;
    }

    public void setAllFilesToJVMAppClassLoader(boolean allFilesToJVMAppClassLoader) {
        this.allFilesToJVMAppClassLoader = allFilesToJVMAppClassLoader;
    }

    public String getCheckAvailableScript() {
        return checkAvailableScript;
    }

    public void setCheckAvailableScript(String checkAvailableScript) {
        this.checkAvailableScript = checkAvailableScript;
    }

    public String getApplicationContainerProducerClassName() {
        return applicationContainerProducerClassName;
    }

    public void setApplicationContainerProducerClassName(String applicationContainerProducerClassName) {
        this.applicationContainerProducerClassName = applicationContainerProducerClassName;
    }

    public String getJavaExecutablePath() {
        return javaExecutablePath;
    }

    public void setJavaExecutablePath(String javaExecutablePath) {
        this.javaExecutablePath = javaExecutablePath;
    }

    public String getAdditionalClassPath() {
        return additionalClassPath;
    }

    public void setAdditionalClassPath(String additionalClassPath) {
        this.additionalClassPath = additionalClassPath;
    }

    public String getPrimaryJvmOptions() {
        return primaryJvmOptions;
    }

    public void setPrimaryJvmOptions(String primaryJvmOptions) {
        this.primaryJvmOptions = primaryJvmOptions;
    }

    public String getSecondaryJvmOptions() {
        return secondaryJvmOptions;
    }

    public void setSecondaryJvmOptions(String secondaryJvmOptions) {
        this.secondaryJvmOptions = secondaryJvmOptions;
    }

    public boolean isHeapDump() {
        return heapDump;
    }

    public void setHeapDump(boolean heapDump) {
        this.heapDump = heapDump;
    }

    public boolean isJmxEnabled() {
        return jmxEnabled;
    }

    public void setJmxEnabled(boolean jmxEnabled) {
        this.jmxEnabled = jmxEnabled;
    }

    public String getJmxOptions() {
        return jmxOptions;
    }

    public void setJmxOptions(String jmxOptions) {
        this.jmxOptions = jmxOptions;
    }

    public int getMaxProbeCount() {
        return maxProbeCount;
    }

    public void setMaxProbeCount(int maxProbeCount) {
        this.maxProbeCount = maxProbeCount;
    }

    public int getPercentageIncrease() {
        return percentageIncrease;
    }

    public void setPercentageIncrease(int percentageIncrease) {
        this.percentageIncrease = percentageIncrease;
    }

    public int getConnectionSocketTimeoutInMillis() {
        return connectionSocketTimeoutInMillis;
    }

    /**
     * The name says ConnectionSocketTimeout here, while the main server's class says
     * ConnectionTimeoutInMilliseconds, so code copying values between the two must map the names
     * by hand.
     */
    public void setConnectionSocketTimeoutInMillis(int connectionSocketTimeoutInMillis) {
        this.connectionSocketTimeoutInMillis = connectionSocketTimeoutInMillis;
    }

    public int getReadTimeoutInMillis() {
        return readTimeoutInMillis;
    }

    public void setReadTimeoutInMillis(int readTimeoutInMillis) {
        this.readTimeoutInMillis = readTimeoutInMillis;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * Introspection derives the property name OOBInline from this getter rather than oobInline,
     * because the two letters after "is" are capitals.
     */
    public boolean isOOBInline() {
        return oobInline;
    }

    public void setOOBInline(boolean oobInline) {
        this.oobInline = oobInline;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public boolean isReuseAddress() {
        return reuseAddress;
    }

    public void setReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public int getSoLinger() {
        return soLinger;
    }

    public void setSoLinger(int soLinger) {
        this.soLinger = soLinger;
    }

    public int getTrafficClass() {
        return trafficClass;
    }

    public void setTrafficClass(int trafficClass) {
        this.trafficClass = trafficClass;
    }
}
