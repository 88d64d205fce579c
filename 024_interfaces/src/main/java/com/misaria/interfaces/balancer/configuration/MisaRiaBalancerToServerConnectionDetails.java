/*
 * Extends the server configuration with an expected response time for the availability check. Its
 * copy constructor turns a plain configuration into this type field by field. Because equals and
 * hashCode are inherited, the extra time plays no part in identity. A details entry equals any
 * configuration with the same address and the same JLRMC, queue and transmission ports.
 */
package com.misaria.interfaces.balancer.configuration;

/**
 * One server entry as a load balancer keeps it: the connection configuration plus the longest
 * response time expected from an availability check. Entries equal each other, and equal a plain
 * configuration, when address and ports are equal.
 */
public class MisaRiaBalancerToServerConnectionDetails extends MisaRiaBalancerConnectionToServerConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 unless it is set, or copied from a source that is itself a details object.
     */
    private long expectedCheckResponseTimeInMillis;

    /**
     * Leaves every field at its Java default: null address and script, 0 numbers and false flags.
     */
    public MisaRiaBalancerToServerConnectionDetails() {
    }

    /**
     * Copies every field of the given configuration.
     */
    public MisaRiaBalancerToServerConnectionDetails(MisaRiaBalancerConnectionToServerConfiguration source) {
        // Every parent field is copied through its setter; a field left out of this list would
        // stay at its default in the copy. A null source fails on the first getter.
        setAddress(source.getAddress());
        setJlrmcPort(source.getJlrmcPort());
        setQueuePort(source.getQueuePort());
        setTransmissionPort(source.getTransmissionPort());
        setInformationPort(source.getInformationPort());
        setConnectionTimeoutInMilliseconds(source.getConnectionTimeoutInMilliseconds());
        setReadTimeoutInMilliseconds(source.getReadTimeoutInMilliseconds());
        setCheckAvailableScript(source.getCheckAvailableScript());
        setKeepAlive(source.isKeepAlive());
        setOOBInline(source.isOOBInline());
        setTcpNoDelay(source.isTcpNoDelay());
        setReuseAddress(source.isReuseAddress());
        setSendBufferSize(source.getSendBufferSize());
        setReceiveBufferSize(source.getReceiveBufferSize());
        setSoLinger(source.getSoLinger());
        setTrafficClass(source.getTrafficClass());
        // Only a details source has an expected time to copy; from a plain configuration the time
        // stays 0.
        if (source instanceof MisaRiaBalancerToServerConnectionDetails) {
            expectedCheckResponseTimeInMillis = ((MisaRiaBalancerToServerConnectionDetails) source).getExpectedCheckResponseTimeInMillis();
        }
    }

    public long getExpectedCheckResponseTimeInMillis() {
        return expectedCheckResponseTimeInMillis;
    }

    public void setExpectedCheckResponseTimeInMillis(long expectedCheckResponseTimeInMillis) {
        this.expectedCheckResponseTimeInMillis = expectedCheckResponseTimeInMillis;
    }

    @Override
    public String toString() {
        // Wraps the parent's text, so the output nests the parent's braces inside this one's.
        return "MisaRiaBalancerToServerConnectionDetails{" + super.toString() +
                ", expectedCheckResponseTimeInMillis=" + expectedCheckResponseTimeInMillis + "}";
    }
}
