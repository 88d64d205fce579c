/*
 * Serializable holder of one microservice's memory-error settings. All four values are only stored
 * and read back through plain getters and setters, with no checks, so any range or limit rule
 * lives with the caller.
 */
package com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.memory;

import java.io.Serializable;

/**
 * How the process manager reacts to memory errors of a microservice: the current -Xmx in bytes, the percentage step and how many raises are allowed and done.
 */
public class MisaRiaMemoryErrorBehaviourSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A long, so heap sizes above the int range fit; for example 4 GiB is 4294967296 bytes, which
     * would overflow an int.
     */
    private long xmxInBytes;
    /**
     * A whole number with no bounds check; zero or negative values are stored as given.
     */
    private int percentageIncrease;
    private int maxProbeCount;
    /**
     * Starts at 0 by default, and nothing here compares it with maxProbeCount, so counting up and
     * checking the limit are the caller's job.
     */
    private int probeCounter;

    public long getXmxInBytes() {
        return xmxInBytes;
    }

    public void setXmxInBytes(long xmxInBytes) {
        this.xmxInBytes = xmxInBytes;
    }

    public int getPercentageIncrease() {
        return percentageIncrease;
    }

    public void setPercentageIncrease(int percentageIncrease) {
        this.percentageIncrease = percentageIncrease;
    }

    public int getMaxProbeCount() {
        return maxProbeCount;
    }

    public void setMaxProbeCount(int maxProbeCount) {
        this.maxProbeCount = maxProbeCount;
    }

    public int getProbeCounter() {
        return probeCounter;
    }

    public void setProbeCounter(int probeCounter) {
        this.probeCounter = probeCounter;
    }

    @Override
    public String toString() {
        return "MisaRiaMemoryErrorBehaviourSettings{" +
                "xmxInBytes=" + xmxInBytes +
                ", percentageIncrease=" + percentageIncrease +
                ", maxProbeCount=" + maxProbeCount +
                ", probeCounter=" + probeCounter +
                "}";
    }
}
