/*
 * Serializable runtime record for one microservice process: the live Process handle, its id, four
 * ports with a parallel set of old ports, the host name, two waits and the memory need. The
 * Process field is transient, so only the descriptive data survives serialization, and getProcess
 * returns null on a deserialized copy. The old ports matter only together with availableOldPorts.
 * Nothing here clears them when that flag changes, so readers should check the flag first. All
 * setters store values unchecked.
 */
package com.misaria.interfaces.manager.microserviceprocess.microservice.runtime;

import java.io.Serializable;

/**
 * A running microservice OS process as the process manager sees it: the process, its ports (current and, during a restart, old) and its timeouts.
 */
public class MisaRiaOSProcessAsMicroserviceRuntimeDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A plain boolean, so false until setIsPrimaryPort is called.
     */
    private boolean primaryPort;
    /**
     * Process does not implement Serializable, so this field is skipped when the object is
     * serialized and is null on any deserialized copy; processId is what identifies the process
     * then.
     */
    private transient Process process;
    private String processId;
    /**
     * The ports are plain ints that default to 0 until set, and no 1 to 65535 range check is
     * applied to them.
     */
    private int servicePort;
    private int queuePort;
    private int transmissionPort;
    private int jmxPort;
    private String localServerName;
    /**
     * Both waits are longs that default to 0, and nothing here sets a lower limit on them.
     */
    private long waitForProcessStartResponseTime;
    private long waitForProcessDestroyResponseTime;
    /**
     * A Long object, unlike the other numbers, so it can be null; unboxing it without a null check
     * throws NullPointerException.
     */
    private Long memoryNeededInBytes;
    // a detail is made for a started process, so it counts as running until set otherwise
    private boolean running = true;
    /**
     * Guards the four old port fields below. Their values stay at 0 or keep whatever was last set,
     * because no setter here resets them.
     */
    private boolean availableOldPorts;
    private int oldServicePort;
    private int oldQueuePort;
    private int oldTransmissionPort;
    private int oldJmxPort;

    public boolean isPrimaryPort() {
        return primaryPort;
    }

    /**
     * Writes primaryPort even though its name does not match the isPrimaryPort getter.
     */
    public void setIsPrimaryPort(boolean primaryPort) {
        this.primaryPort = primaryPort;
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public int getServicePort() {
        return servicePort;
    }

    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public int getQueuePort() {
        return queuePort;
    }

    public void setQueuePort(int queuePort) {
        this.queuePort = queuePort;
    }

    public int getTransmissionPort() {
        return transmissionPort;
    }

    public void setTransmissionPort(int transmissionPort) {
        this.transmissionPort = transmissionPort;
    }

    public int getJmxPort() {
        return jmxPort;
    }

    public void setJmxPort(int jmxPort) {
        this.jmxPort = jmxPort;
    }

    public String getLocalServerName() {
        return localServerName;
    }

    public void setLocalServerName(String localServerName) {
        this.localServerName = localServerName;
    }

    public long getWaitForProcessStartResponseTime() {
        return waitForProcessStartResponseTime;
    }

    public void setWaitForProcessStartResponseTime(long waitForProcessStartResponseTime) {
        this.waitForProcessStartResponseTime = waitForProcessStartResponseTime;
    }

    public long getWaitForProcessDestroyResponseTime() {
        return waitForProcessDestroyResponseTime;
    }

    public void setWaitForProcessDestroyResponseTime(long waitForProcessDestroyResponseTime) {
        this.waitForProcessDestroyResponseTime = waitForProcessDestroyResponseTime;
    }

    public Long getMemoryNeededInBytes() {
        return memoryNeededInBytes;
    }

    public void setMemoryNeededInBytes(Long memoryNeededInBytes) {
        this.memoryNeededInBytes = memoryNeededInBytes;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Only flips the flag; it neither stops the process nor touches the handle.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isAvailableOldPorts() {
        return availableOldPorts;
    }

    public void setAvailableOldPorts(boolean availableOldPorts) {
        this.availableOldPorts = availableOldPorts;
    }

    public int getOldServicePort() {
        return oldServicePort;
    }

    public void setOldServicePort(int oldServicePort) {
        this.oldServicePort = oldServicePort;
    }

    public int getOldQueuePort() {
        return oldQueuePort;
    }

    public void setOldQueuePort(int oldQueuePort) {
        this.oldQueuePort = oldQueuePort;
    }

    public int getOldTransmissionPort() {
        return oldTransmissionPort;
    }

    public void setOldTransmissionPort(int oldTransmissionPort) {
        this.oldTransmissionPort = oldTransmissionPort;
    }

    public int getOldJmxPort() {
        return oldJmxPort;
    }

    public void setOldJmxPort(int oldJmxPort) {
        this.oldJmxPort = oldJmxPort;
    }

    @Override
    public String toString() {
        // Leaves out the process handle and prints every old port even when availableOldPorts is
        // false, so read those values together with that flag.
        return "MisaRiaOSProcessAsMicroserviceRuntimeDetail{" +
                "primaryPort=" + primaryPort +
                ", processId='" + processId + "'" +
                ", servicePort=" + servicePort +
                ", queuePort=" + queuePort +
                ", transmissionPort=" + transmissionPort +
                ", jmxPort=" + jmxPort +
                ", localServerName='" + localServerName + "'" +
                ", waitForProcessStartResponseTime=" + waitForProcessStartResponseTime +
                ", waitForProcessDestroyResponseTime=" + waitForProcessDestroyResponseTime +
                ", memoryNeededInBytes=" + memoryNeededInBytes +
                ", running=" + running +
                ", availableOldPorts=" + availableOldPorts +
                ", oldServicePort=" + oldServicePort +
                ", oldQueuePort=" + oldQueuePort +
                ", oldTransmissionPort=" + oldTransmissionPort +
                ", oldJmxPort=" + oldJmxPort +
                "}";
    }
}
