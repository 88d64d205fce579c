/*
 * Serializable snapshot of one microservice's OS process: whether it runs, its process id and
 * server name, a flag on which port set is in use, three ports and two wait times. Setters store
 * values as given and nothing is computed. Primitives start at false or 0, so an unset snapshot
 * reads as not running with every port at 0. Only toString adds behaviour, listing every field.
 */
package com.misaria.common.microservice.runtime;

import java.io.Serializable;

/**
 * A microservice OS process as sent to clients: running flag, process id, current ports and timeouts.
 */
public class MisaRiaCommonOSProcessAsMicroserviceRuntimeDetail implements Serializable {

    /**
     * Java serialization checks this value when reading, so it must change if the fields change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A primitive, so it is false until set and can never be null.
     */
    private boolean running;
    /**
     * Kept as a string, not a number, and null until set; nothing here checks its form.
     */
    private String processId;
    private String localServerName;
    /**
     * A boolean flag, not a port number, unlike the int ports below it.
     */
    private boolean primaryPort;
    /**
     * The three ports are separate ints with no range check, 0 until set.
     */
    private int servicePort;
    private int queuePort;
    private int transmissionPort;
    /**
     * Both wait times are stored as given; nothing here checks that they are positive.
     */
    private long waitForProcessStartResponseTime;
    private long waitForProcessDestroyResponseTime;

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getLocalServerName() {
        return localServerName;
    }

    public void setLocalServerName(String localServerName) {
        this.localServerName = localServerName;
    }

    public boolean isPrimaryPort() {
        return primaryPort;
    }

    public void setPrimaryPort(boolean primaryPort) {
        this.primaryPort = primaryPort;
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

    @Override
    public String toString() {
        // Every field is listed; a null process id or server name prints as 'null' inside quotes.
        return "MisaRiaCommonOSProcessAsMicroserviceRuntimeDetail{" +
                "running=" + running +
                ", processId='" + processId + "'" +
                ", localServerName='" + localServerName + "'" +
                ", primaryPort=" + primaryPort +
                ", servicePort=" + servicePort +
                ", queuePort=" + queuePort +
                ", transmissionPort=" + transmissionPort +
                ", waitForProcessStartResponseTime=" + waitForProcessStartResponseTime +
                ", waitForProcessDestroyResponseTime=" + waitForProcessDestroyResponseTime +
                "}";
    }
}
