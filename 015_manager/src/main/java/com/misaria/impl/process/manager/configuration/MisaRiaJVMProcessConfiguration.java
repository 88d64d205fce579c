/*
 * Holds the settings for one managed JVM process as a mutable bean. It covers the host name,
 * paired primary and secondary ports for the main, queue and transmission channels, socket options
 * and timeouts, the launch command and JVM options, and the memory overflow settings. Each getter
 * returns its field as stored, and each setter overwrites it without range or null checks, so
 * readers see exactly what was last set. Fields with initializers supply defaults when their
 * setter is never called. The rest read as null, 0 or false until set.
 */
package com.misaria.impl.process.manager.configuration;

import com.misaria.impl.process.manager.configuration.memory.MisaRiaMemoryOverFlowBehaviourSettings;
import com.misaria.impl.process.manager.configuration.type.MisaRiaProcessConfigurationFileType;
import com.misaria.interfaces.common.enums.MicroserviceType;

public class MisaRiaJVMProcessConfiguration {

    /**
     * Stays null until set; nothing here builds it from the host.
     */
    private String localServerName;
    /**
     * Ports come in primary and secondary pairs for three channels: main, queue and transmission.
     * None has a default, so each reads 0 until its setter runs.
     */
    private int primaryPort;
    private int secondaryPort;
    private int primaryQueuePort;
    private int secondaryQueuePort;
    private int primaryTransmissionPort;
    private int secondaryTransmissionPort;
    /**
     * Defaults are 1000 ms to connect and 30000 ms to read. Being int milliseconds, the largest
     * value is Integer.MAX_VALUE, about 24.8 days.
     */
    private int connectionSocketTimeoutInMillis = 1000;
    private int readTimeoutInMillis = 30000;
    /**
     * A long, unlike the two int timeouts above, defaulting to 2000 ms.
     */
    private long expectedCheckResponseTimeInMillis = 2000;
    /**
     * The four socket flags start false, and the buffer sizes, linger and traffic class start at
     * 0. Each keeps its default until its own setter is called.
     */
    private boolean isKeepAlive = false;
    private boolean isOOBInline = false;
    private boolean isTcpNoDelay = false;
    private boolean isReuseAddress = false;
    private int sendBufferSize = 0;
    private int receiveBufferSize = 0;
    private int soLinger = 0;
    private int trafficClass = 0;

    private MicroserviceType microserviceType;
    /**
     * Boxed Integer elements, so a slot as well as the whole array may be null.
     */
    private Integer ports[];
    /**
     * The name carries no unit, and there is no initializer, so it reads 0 until set.
     */
    private int switchDelayTime;
    private String configurationClassFileName;
    private String startProcessCommand;
    private String primaryJvmOptions;
    private String secondaryJvmOptions;
    /**
     * Defaults to false; written through setAllFilesToJVMAppClassLoader, not a set-prefixed
     * property setter.
     */
    private boolean setAllFilesToJVMAppClassLoader;

    /**
     * Process waits default to 90000 ms for init, 65000 ms for start and 30000 ms for destroy.
     * They are longs, so they can exceed the int timeouts' range.
     */
    private long waitForProcessInitResponseTimeInMillis = 90000;
    private long waitForProcessStartResponseTimeInMillis = 65000;
    private long waitForProcessDestroyResponseTimeInMillis = 30000;

    private String javaBinPath;
    /**
     * The only boolean here whose default is true.
     */
    private boolean isStackDumping = true;

    /**
     * Null unless a settings object is passed in; this class never creates one.
     */
    private MisaRiaMemoryOverFlowBehaviourSettings misaRiaMemoryOverFlowBehaviourSettings;

    private boolean archiveOnStart = false;
    /**
     * Defaults to NATIVE_JAVA, whose getName label is "java".
     */
    private MisaRiaProcessConfigurationFileType misaRiaProcessConfigurationFileType = MisaRiaProcessConfigurationFileType.NATIVE_JAVA;

    /**
     * A free-form string defaulting to "INFO"; no list of allowed modes is enforced here.
     */
    private String startLogMode = "INFO";


    /**
     * Hands back the stored array itself, so a caller's writes into it change this configuration.
     */
    public Integer[] getPorts() {
        return ports;
    }

    /**
     * Stores the caller's array by reference rather than copying it. Later edits to that array
     * therefore show up through getPorts.
     */
    public void setPorts(Integer ports[]) {
        this.ports = ports;
    }

    public long getWaitForProcessInitResponseTimeInMillis() {
        return waitForProcessInitResponseTimeInMillis;
    }

    public void setWaitForProcessInitResponseTimeInMillis(long waitForProcessInitResponseTimeInMillis) {
        this.waitForProcessInitResponseTimeInMillis = waitForProcessInitResponseTimeInMillis;
    }

    public MisaRiaMemoryOverFlowBehaviourSettings getMisaRiaMemoryOverFlowBehaviourSettings() {
        return misaRiaMemoryOverFlowBehaviourSettings;
    }

    public void setMisaRiaMemoryOverFlowBehaviourSettings(MisaRiaMemoryOverFlowBehaviourSettings misaRiaMemoryOverFlowBehaviourSettings) {
        this.misaRiaMemoryOverFlowBehaviourSettings = misaRiaMemoryOverFlowBehaviourSettings;
    }

    public boolean isStackDumping() {
        return isStackDumping;
    }

    public void setStackDumping(boolean stackDumping) {
        isStackDumping = stackDumping;
    }

    public String getJavaBinPath() {
        return javaBinPath;
    }

    public void setJavaBinPath(String javaBinPath) {
        this.javaBinPath = javaBinPath;
    }

    public long getWaitForProcessStartResponseTimeInMillis() {
        return waitForProcessStartResponseTimeInMillis;
    }

    public void setWaitForProcessStartResponseTimeInMillis(long waitForProcessStartResponseTimeInMillis) {
        this.waitForProcessStartResponseTimeInMillis = waitForProcessStartResponseTimeInMillis;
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

    public String getLocalServerName() {
        return localServerName;
    }

    public void setLocalServerName(String localServerName) {
        this.localServerName = localServerName;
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

    public int getConnectionSocketTimeoutInMillis() {
        return connectionSocketTimeoutInMillis;
    }

    public void setConnectionSocketTimeoutInMillis(int connectionSocketTimeoutInMillis) {
        this.connectionSocketTimeoutInMillis = connectionSocketTimeoutInMillis;
    }

    public String getConfigurationClassFileName() {
        return configurationClassFileName;
    }

    public void setConfigurationClassFileName(String configurationClassFileName) {
        this.configurationClassFileName = configurationClassFileName;
    }

    public String getStartProcessCommand() {
        return startProcessCommand;
    }

    public void setStartProcessCommand(String startProcessCommand) {
        this.startProcessCommand = startProcessCommand;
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

    public long getWaitForProcessDestroyResponseTimeInMillis() {
        return waitForProcessDestroyResponseTimeInMillis;
    }

    public void setWaitForProcessDestroyResponseTimeInMillis(long waitForProcessDestroyResponseTimeInMillis) {
        this.waitForProcessDestroyResponseTimeInMillis = waitForProcessDestroyResponseTimeInMillis;
    }

    public String getStartLogMode() {
        return startLogMode;
    }

    public void setStartLogMode(String startLogMode) {
        this.startLogMode = startLogMode;
    }

    public int getReadTimeoutInMillis() {
        return readTimeoutInMillis;
    }

    public void setReadTimeoutInMillis(int readTimeoutInMillis) {
        this.readTimeoutInMillis = readTimeoutInMillis;
    }

    /**
     * Writes the same flag as setStackDumping, so either setter name has the same effect.
     */
    public void setIsStackDumping(boolean stackDumping) {
        isStackDumping = stackDumping;
    }

    public boolean isSetAllFilesToJVMAppClassLoader() {
        return setAllFilesToJVMAppClassLoader;
    }

    /**
     * Despite the name, this is the plain setter for the class-loader flag read by
     * isSetAllFilesToJVMAppClassLoader.
     */
    public void setAllFilesToJVMAppClassLoader(boolean setAllFilesToJVMAppClassLoader) {
        this.setAllFilesToJVMAppClassLoader = setAllFilesToJVMAppClassLoader;
    }

    public boolean isArchiveOnStart() {
        return archiveOnStart;
    }

    public void setArchiveOnStart(boolean archiveOnStart) {
        this.archiveOnStart = archiveOnStart;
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

    /**
     * The accessor names say Microservice while the field says Process. A bean mapper keyed on
     * property names therefore sees misaRiaMicroserviceConfigurationFileType.
     */
    public MisaRiaProcessConfigurationFileType getMisaRiaMicroserviceConfigurationFileType() {
        return misaRiaProcessConfigurationFileType;
    }

    /**
     * Accepts null, which replaces the NATIVE_JAVA default.
     */
    public void setMisaRiaMicroserviceConfigurationFileType(MisaRiaProcessConfigurationFileType misaRiaProcessConfigurationFileType) {
        this.misaRiaProcessConfigurationFileType = misaRiaProcessConfigurationFileType;
    }

    public long getExpectedCheckResponseTimeInMillis() {
        return expectedCheckResponseTimeInMillis;
    }

    public void setExpectedCheckResponseTimeInMillis(long expectedCheckResponseTimeInMillis) {
        this.expectedCheckResponseTimeInMillis = expectedCheckResponseTimeInMillis;
    }

    public boolean isKeepAlive() {
        return isKeepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        isKeepAlive = keepAlive;
    }

    public boolean isOOBInline() {
        return isOOBInline;
    }

    public void setOOBInline(boolean OOBInline) {
        isOOBInline = OOBInline;
    }

    public boolean isTcpNoDelay() {
        return isTcpNoDelay;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        isTcpNoDelay = tcpNoDelay;
    }

    public boolean isReuseAddress() {
        return isReuseAddress;
    }

    public void setReuseAddress(boolean reuseAddress) {
        isReuseAddress = reuseAddress;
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

    /**
     * An int stored as given, so negative values are kept too.
     */
    public void setSoLinger(int soLinger) {
        this.soLinger = soLinger;
    }

    public int getTrafficClass() {
        return trafficClass;
    }

    public void setTrafficClass(int trafficClass) {
        this.trafficClass = trafficClass;
    }

    /**
     * No default; reads null until set.
     */
    public MicroserviceType getMicroserviceType() {
        return microserviceType;
    }

    public void setMicroserviceType(MicroserviceType microserviceType) {
        this.microserviceType = microserviceType;
    }

    public int getSwitchDelayTime() {
        return switchDelayTime;
    }

    public void setSwitchDelayTime(int switchDelayTime) {
        this.switchDelayTime = switchDelayTime;
    }
}
