/*
 * Serializable settings bean for launching one microservice JVM and talking to it. Every field has
 * a plain getter and setter with no checks, so values are exactly what was put in from the
 * configuration. Most network settings come in primary and secondary pairs (service, queue,
 * transmission and JMX ports, and JVM options), and ports also holds an array of ports. Timeouts
 * default to 90 s, 65 s and 30 s for the init, start and destroy response waits, 1 s for
 * connecting and 30 s for reading; the socket flags and sizes at the end are named after
 * java.net.Socket options and default to false or 0.
 */
package com.misaria.interfaces.manager.microserviceprocess.microservice.jvm;

import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.memory.MisaRiaMemoryErrorBehaviourSettings;

import java.io.Serializable;

/**
 * Settings of one microservice JVM process, produced from its configuration: ports (primary and secondary), JVM options, launch, timeouts, JMX and socket options.
 */
public class MisaRiaJVMProcessConfiguration implements Serializable {

    /**
     * Explicit version 1 lets a new field be added while older serialized forms stay readable;
     * such a field then reads as its Java default, not its initializer value, because field
     * initializers do not run on deserialization.
     */
    private static final long serialVersionUID = 1L;

    private String localServerName;
    private MisaRiaMicroserviceType misaRiaProcessType;
    /**
     * Kept separately from the named port fields below; nothing here keeps the array in step with
     * primaryPort and the others.
     */
    private Integer[] ports;
    private int primaryPort;
    private int secondaryPort;
    private int primaryQueuePort;
    private int secondaryQueuePort;
    private int primaryTransmissionPort;
    private int secondaryTransmissionPort;
    private int primaryJmxPort;
    private int secondaryJmxPort;
    /**
     * The options are one string, not a list, so splitting them into JVM arguments is left to
     * whoever starts the process.
     */
    private String primaryJvmOptions;
    private String secondaryJvmOptions;
    /**
     * The flag and the path are stored independently; the bean does not require a path when
     * heapDump is true.
     */
    private boolean heapDump;
    private String heapDumpPath;
    /**
     * Each configuration starts with its own settings object, so the getter returns null only if
     * null was set, and the setter does accept null.
     */
    private MisaRiaMemoryErrorBehaviourSettings misaRiaMemoryOverFlowBehaviourSettings = new MisaRiaMemoryErrorBehaviourSettings();
    /**
     * A plain int with no range check; the bean itself does not say whether lower or higher values
     * start first.
     */
    private int priorityStartOnMainServerInitialize;
    private boolean startOnMainServerInitialize;
    private boolean archiveOnStart;
    /**
     * A Boolean object defaulting to TRUE, so a configuration may be started unless told
     * otherwise; a null set is stored as given.
     */
    private Boolean canBeStarted = Boolean.TRUE;
    /**
     * Null until set; the bean does not fall back to any default java command.
     */
    private String javaExecutablePath;
    private String additionalClassPath;
    /**
     * The level is kept as text with the default "INFO"; it is not checked against LogMode, so a
     * misspelt name is stored as given.
     */
    private String startLogMode = "INFO";
    private boolean setAllFilesToJVMAppClassLoader;
    private String tempRunningClassPath;
    /**
     * The default of 90000 ms is 90 s; the three wait times are longs, while the two socket
     * timeouts below are ints.
     */
    private long waitForProcessInitResponseTimeInMillis = 90000L;
    private long waitForProcessStartResponseTimeInMillis = 65000L;
    private long waitForProcessDestroyResponseTimeInMillis = 30000L;
    /**
     * Defaults are 1000 ms to connect and 30000 ms to read; as int milliseconds they fit the
     * arguments of java.net.Socket connect and setSoTimeout.
     */
    private int connectionSocketTimeoutInMillis = 1000;
    private int readTimeoutInMillis = 30000;
    /**
     * JMX is off by default, while primaryJmxPort and secondaryJmxPort keep their values either
     * way.
     */
    private boolean jmxEnabled;
    private String jmxOptions;
    private String checkAvailableScript;
    private boolean keepAlive;
    private boolean oobInline;
    private boolean reuseAddress;
    private boolean tcpNoDelay;
    /**
     * The buffer sizes, linger and traffic class are 0 until set and are stored without any range
     * check.
     */
    private int receiveBufferSize;
    private int sendBufferSize;
    private int soLinger;
    private int trafficClass;

    public String getLocalServerName() {
        return localServerName;
    }

    public void setLocalServerName(String localServerName) {
        this.localServerName = localServerName;
    }

    /**
     * Null until set, which is distinct from MisaRiaMicroserviceType.UNKNOWN, so null and UNKNOWN
     * remain different values.
     */
    public MisaRiaMicroserviceType getMisaRiaProcessType() {
        return misaRiaProcessType;
    }

    public void setMisaRiaProcessType(MisaRiaMicroserviceType misaRiaProcessType) {
        this.misaRiaProcessType = misaRiaProcessType;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes an element changes
     * this configuration.
     */
    public Integer[] getPorts() {
        return ports;
    }

    /**
     * Keeps the caller's array as it is, so later changes made by the caller show here too.
     */
    public void setPorts(Integer[] ports) {
        this.ports = ports;
    }

    public int getPrimaryPort() {
        return primaryPort;
    }

    public void setPrimaryPort(int primaryPort) {
        this.primaryPort = primaryPort;
    }

    public int getSecondaryPort() {
        return secondaryPort;
    }

    public void setSecondaryPort(int secondaryPort) {
        this.secondaryPort = secondaryPort;
    }

    public int getPrimaryQueuePort() {
        return primaryQueuePort;
    }

    public void setPrimaryQueuePort(int primaryQueuePort) {
        this.primaryQueuePort = primaryQueuePort;
    }

    public int getSecondaryQueuePort() {
        return secondaryQueuePort;
    }

    public void setSecondaryQueuePort(int secondaryQueuePort) {
        this.secondaryQueuePort = secondaryQueuePort;
    }

    public int getPrimaryTransmissionPort() {
        return primaryTransmissionPort;
    }

    public void setPrimaryTransmissionPort(int primaryTransmissionPort) {
        this.primaryTransmissionPort = primaryTransmissionPort;
    }

    public int getSecondaryTransmissionPort() {
        return secondaryTransmissionPort;
    }

    public void setSecondaryTransmissionPort(int secondaryTransmissionPort) {
        this.secondaryTransmissionPort = secondaryTransmissionPort;
    }

    public int getPrimaryJmxPort() {
        return primaryJmxPort;
    }

    public void setPrimaryJmxPort(int primaryJmxPort) {
        this.primaryJmxPort = primaryJmxPort;
    }

    public int getSecondaryJmxPort() {
        return secondaryJmxPort;
    }

    public void setSecondaryJmxPort(int secondaryJmxPort) {
        this.secondaryJmxPort = secondaryJmxPort;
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

    public String getHeapDumpPath() {
        return heapDumpPath;
    }

    public void setHeapDumpPath(String heapDumpPath) {
        this.heapDumpPath = heapDumpPath;
    }

    /**
     * Returns the live settings object; changes made through it change this configuration.
     */
    public MisaRiaMemoryErrorBehaviourSettings getMisaRiaMemoryOverFlowBehaviourSettings() {
        return misaRiaMemoryOverFlowBehaviourSettings;
    }

    public void setMisaRiaMemoryOverFlowBehaviourSettings(MisaRiaMemoryErrorBehaviourSettings misaRiaMemoryOverFlowBehaviourSettings) {
        this.misaRiaMemoryOverFlowBehaviourSettings = misaRiaMemoryOverFlowBehaviourSettings;
    }

    public int getPriorityStartOnMainServerInitialize() {
        return priorityStartOnMainServerInitialize;
    }

    public void setPriorityStartOnMainServerInitialize(int priorityStartOnMainServerInitialize) {
        this.priorityStartOnMainServerInitialize = priorityStartOnMainServerInitialize;
    }

    /**
     * Independent of priorityStartOnMainServerInitialize; the bean stores both values whatever
     * this flag is.
     */
    public boolean isStartOnMainServerInitialize() {
        return startOnMainServerInitialize;
    }

    public void setStartOnMainServerInitialize(boolean startOnMainServerInitialize) {
        this.startOnMainServerInitialize = startOnMainServerInitialize;
    }

    public boolean isArchiveOnStart() {
        return archiveOnStart;
    }

    public void setArchiveOnStart(boolean archiveOnStart) {
        this.archiveOnStart = archiveOnStart;
    }

    /**
     * A boxed Boolean, so unboxing a null that was set here, as in if (getCanBeStarted()), throws
     * NullPointerException.
     */
    public Boolean getCanBeStarted() {
        return canBeStarted;
    }

    public void setCanBeStarted(Boolean canBeStarted) {
        this.canBeStarted = canBeStarted;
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

    public String getStartLogMode() {
        return startLogMode;
    }

    public void setStartLogMode(String startLogMode) {
        this.startLogMode = startLogMode;
    }

    public boolean isSetAllFilesToJVMAppClassLoader() {
        return setAllFilesToJVMAppClassLoader;
    }

    /**
     * The setter is named setAllFilesToJVMAppClassLoader, not setSetAllFilesToJVMAppClassLoader;
     * code that binds it by name must use this exact name.
     */
    public void setAllFilesToJVMAppClassLoader(boolean setAllFilesToJVMAppClassLoader) {
        this.setAllFilesToJVMAppClassLoader = setAllFilesToJVMAppClassLoader;
    }

    public String getTempRunningClassPath() {
        return tempRunningClassPath;
    }

    public void setTempRunningClassPath(String tempRunningClassPath) {
        this.tempRunningClassPath = tempRunningClassPath;
    }

    public long getWaitForProcessInitResponseTimeInMillis() {
        return waitForProcessInitResponseTimeInMillis;
    }

    public void setWaitForProcessInitResponseTimeInMillis(long waitForProcessInitResponseTimeInMillis) {
        this.waitForProcessInitResponseTimeInMillis = waitForProcessInitResponseTimeInMillis;
    }

    public long getWaitForProcessStartResponseTimeInMillis() {
        return waitForProcessStartResponseTimeInMillis;
    }

    public void setWaitForProcessStartResponseTimeInMillis(long waitForProcessStartResponseTimeInMillis) {
        this.waitForProcessStartResponseTimeInMillis = waitForProcessStartResponseTimeInMillis;
    }

    public long getWaitForProcessDestroyResponseTimeInMillis() {
        return waitForProcessDestroyResponseTimeInMillis;
    }

    public void setWaitForProcessDestroyResponseTimeInMillis(long waitForProcessDestroyResponseTimeInMillis) {
        this.waitForProcessDestroyResponseTimeInMillis = waitForProcessDestroyResponseTimeInMillis;
    }

    public int getConnectionSocketTimeoutInMillis() {
        return connectionSocketTimeoutInMillis;
    }

    /**
     * Accepts any int, including 0 or negative values; the bean does not check them.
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

    /**
     * Named getJmxEnabled, not isJmxEnabled, even though it returns a primitive boolean; code that
     * binds it by name must use this exact name.
     */
    public boolean getJmxEnabled() {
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

    public String getCheckAvailableScript() {
        return checkAvailableScript;
    }

    public void setCheckAvailableScript(String checkAvailableScript) {
        this.checkAvailableScript = checkAvailableScript;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * The getter and setter spell the property OOBInline, while the field is oobInline.
     */
    public boolean isOOBInline() {
        return oobInline;
    }

    public void setOOBInline(boolean oobInline) {
        this.oobInline = oobInline;
    }

    public boolean isReuseAddress() {
        return reuseAddress;
    }

    public void setReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        this.tcpNoDelay = tcpNoDelay;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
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

    /**
     * Stores any int, but java.net.Socket.setTrafficClass itself accepts only values from 0 to
     * 255.
     */
    public void setTrafficClass(int trafficClass) {
        this.trafficClass = trafficClass;
    }
}
