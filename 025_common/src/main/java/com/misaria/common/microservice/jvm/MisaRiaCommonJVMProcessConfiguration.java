/*
 * Serializable bean holding a server name and three pairs of ports, primary and secondary, for the
 * service, the queue and transmission, of one microservice JVM. Setters store values as given with
 * no range or uniqueness check, so the same port may appear twice. Int ports start at 0, so a 0
 * read back may mean the port was never assigned. Only toString adds behaviour, listing every
 * field.
 */
package com.misaria.common.microservice.jvm;

import java.io.Serializable;

/**
 * Local server name and primary and secondary ports of a microservice JVM process, as sent to clients.
 */
public class MisaRiaCommonJVMProcessConfiguration implements Serializable {

    /**
     * Java serialization checks this value when reading, so it must change if the fields change in
     * a way old readers cannot accept.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null until set; nothing here checks that it is a resolvable name.
     */
    private String localServerName;
    /**
     * Each pair keeps a primary and a secondary value side by side; nothing here decides which of
     * the two is in use.
     */
    private int primaryPort;
    private int secondaryPort;
    /**
     * The queue pair follows the same pattern as the service pair, with no check that it differs
     * from them.
     */
    private int primaryQueuePort;
    private int secondaryQueuePort;
    /**
     * The transmission pair completes the three; all six ports are independent ints.
     */
    private int primaryTransmissionPort;
    private int secondaryTransmissionPort;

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

    @Override
    public String toString() {
        // A null server name prints as 'null' inside quotes, and unset ports print as 0.
        return "MisaRiaCommonJVMProcessConfiguration{" +
                "localServerName='" + localServerName + "'" +
                ", primaryPort=" + primaryPort +
                ", secondaryPort=" + secondaryPort +
                ", primaryQueuePort=" + primaryQueuePort +
                ", secondaryQueuePort=" + secondaryQueuePort +
                ", primaryTransmissionPort=" + primaryTransmissionPort +
                ", secondaryTransmissionPort=" + secondaryTransmissionPort +
                "}";
    }
}
