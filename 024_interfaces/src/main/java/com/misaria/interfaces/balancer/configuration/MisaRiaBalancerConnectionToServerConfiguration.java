/*
 * Holds the settings a load balancer uses to reach one server: an address, four ports, connect and
 * read timeouts, an availability check script and socket options. It is a plain mutable
 * serializable bean with no validation. Equality and hashing use only the address and the JLRMC,
 * queue and transmission ports. So two configurations that differ only in information port,
 * timeouts, script or socket options count as the same server in hash sets and maps. toString
 * prints every field.
 */
package com.misaria.interfaces.balancer.configuration;

import java.io.Serializable;
import java.util.Objects;

/**
 * How a load balancer connects to one server (a microservice or a main server): address, ports, timeouts, availability script and socket options.
 */
public class MisaRiaBalancerConnectionToServerConfiguration implements Serializable {

    /**
     * Fixed serial version. Serialized configurations stay readable only while changes to the
     * fields stay compatible with the stored form.
     */
    private static final long serialVersionUID = 1L;

    private String address;
    private int jlrmcPort;
    private int queuePort;
    private int transmissionPort;
    /**
     * Unlike the other three ports, this one is not part of equals or hashCode.
     */
    private int informationPort;
    /**
     * Left at 0 when never set, as are all int fields here; nothing checks for negative values.
     */
    private int connectionTimeoutInMilliseconds;
    private int readTimeoutInMilliseconds;
    private String checkAvailableScript;
    private boolean keepAlive;
    private boolean oobInline;
    private boolean tcpNoDelay;
    private boolean reuseAddress;
    private int sendBufferSize;
    private int receiveBufferSize;
    private int soLinger;
    private int trafficClass;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getJlrmcPort() {
        return jlrmcPort;
    }

    public void setJlrmcPort(int jlrmcPort) {
        this.jlrmcPort = jlrmcPort;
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

    public int getInformationPort() {
        return informationPort;
    }

    public void setInformationPort(int informationPort) {
        this.informationPort = informationPort;
    }

    public int getConnectionTimeoutInMilliseconds() {
        return connectionTimeoutInMilliseconds;
    }

    public void setConnectionTimeoutInMilliseconds(int connectionTimeoutInMilliseconds) {
        this.connectionTimeoutInMilliseconds = connectionTimeoutInMilliseconds;
    }

    public int getReadTimeoutInMilliseconds() {
        return readTimeoutInMilliseconds;
    }

    public void setReadTimeoutInMilliseconds(int readTimeoutInMilliseconds) {
        this.readTimeoutInMilliseconds = readTimeoutInMilliseconds;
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
     * The accessor pair spells OOB in capitals while the field does not. Bean introspection
     * therefore sees a property named OOBInline rather than oobInline.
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

    /**
     * Two configurations point at the same server when address, JLRMC, queue and transmission ports are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check uses instanceof rather than getClass, so a
        // MisaRiaBalancerToServerConnectionDetails can equal a plain configuration. The subclass
        // does not override equals, which keeps the comparison symmetric both ways.
        if (!(o instanceof MisaRiaBalancerConnectionToServerConfiguration)) {
            return false;
        }
        MisaRiaBalancerConnectionToServerConfiguration other = (MisaRiaBalancerConnectionToServerConfiguration) o;
        // Objects.equals lets two null addresses match. For example, address host-a with ports 1,
        // 2 and 3 equals another host-a with 1, 2 and 3, even if one has information port 4 and
        // the other 5.
        return jlrmcPort == other.jlrmcPort && queuePort == other.queuePort && transmissionPort == other.transmissionPort
                && Objects.equals(address, other.address);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal configurations share a hash.
        // Changing one method without the other breaks HashMap and HashSet lookups.
        return Objects.hash(address, jlrmcPort, queuePort, transmissionPort);
    }

    @Override
    public String toString() {
        // Lists all sixteen fields, including those that equals ignores, so two equal
        // configurations can print differently.
        return "MisaRiaBalancerConnectionToServerConfiguration{" +
                "address='" + address + "'" +
                ", jlrmcPort=" + jlrmcPort +
                ", queuePort=" + queuePort +
                ", transmissionPort=" + transmissionPort +
                ", informationPort=" + informationPort +
                ", connectionTimeoutInMilliseconds=" + connectionTimeoutInMilliseconds +
                ", readTimeoutInMilliseconds=" + readTimeoutInMilliseconds +
                ", checkAvailableScript='" + checkAvailableScript + "'" +
                ", keepAlive=" + keepAlive +
                ", oobInline=" + oobInline +
                ", tcpNoDelay=" + tcpNoDelay +
                ", reuseAddress=" + reuseAddress +
                ", sendBufferSize=" + sendBufferSize +
                ", receiveBufferSize=" + receiveBufferSize +
                ", soLinger=" + soLinger +
                ", trafficClass=" + trafficClass +
                "}";
    }
}
