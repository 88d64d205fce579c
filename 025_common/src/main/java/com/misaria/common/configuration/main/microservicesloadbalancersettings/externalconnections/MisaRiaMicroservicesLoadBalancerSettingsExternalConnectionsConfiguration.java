/*
 * Collects the timeouts and socket options for one kind of outgoing connection. Only the two
 * timeouts start at non-zero values; every other field starts at Java's default of false or 0.
 * Every field can be overwritten through its setter, and none of the setters checks a range.
 */
package com.misaria.common.configuration.main.microservicesloadbalancersettings.externalconnections;

/**
 * MICROSERVICES_LOAD_BALANCER_SETTINGS.EXTERNAL_CONNECTIONS section of main.yml: timeouts and
 * socket options for connections to the other main servers of the zone. Zero or false leaves a
 * socket option at the platform default; the timeouts below apply when the section is absent.
 */
public class MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration {

    /**
     * 1000 ms is one second and 30000 ms below is thirty seconds; both hold until their setters
     * run.
     */
    private int connectionTimeoutInMilliseconds = 1000;
    private int readTimeoutInMilliseconds = 30000;
    private boolean keepAlive;
    private boolean oobInline;
    private boolean tcpNoDelay;
    private boolean reuseAddress;
    private int sendBufferSize;
    private int receiveBufferSize;
    /**
     * soLinger and trafficClass are plain ints without range checks, so negative or out-of-range
     * values are stored as given.
     */
    private int soLinger;
    private int trafficClass;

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

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /**
     * The JavaBeans introspector derives the property name OOBInline from this getter rather than
     * oobInline, because the two letters after "is" are capitals.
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
