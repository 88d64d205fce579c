/*
 * Carries the state of a memory-overflow policy: a probe limit, a percentage step, a running probe
 * count and the current maximum memory in MB. Nothing here compares or updates these values on its
 * own; callers read and advance them through the accessors.
 */
package com.misaria.impl.process.manager.configuration.memory;

public class MisaRiaMemoryOverFlowBehaviourSettings {

    private int maxProbeCount;
    private int percentageIncrease;
    private int probeCounter;
    private int currentMaxMemoryInMB;


    /**
     * Only the limit and the step are taken here. The counter starts at 0, and
     * currentMaxMemoryInMB keeps its int default of 0 until its setter runs.
     */
    public MisaRiaMemoryOverFlowBehaviourSettings(int maxProbeCount, int percentageIncrease) {
        this.maxProbeCount = maxProbeCount;
        this.percentageIncrease = percentageIncrease;
        this.probeCounter = 0;
    }

    public int getMaxProbeCount() {
        return maxProbeCount;
    }

    public int getPercentageIncrease() {
        return percentageIncrease;
    }

    public int getProbeCounter() {
        return probeCounter;
    }

    public void setMaxProbeCount(int maxProbeCount) {
        this.maxProbeCount = maxProbeCount;
    }

    public void setPercentageIncrease(int percentageIncrease) {
        this.percentageIncrease = percentageIncrease;
    }

    /**
     * The counter changes only through this setter, so callers advance it by reading and writing
     * it back. Nothing here caps it at maxProbeCount.
     */
    public void setProbeCounter(int probeCounter) {
        this.probeCounter = probeCounter;
    }

    public int getCurrentMaxMemoryInMB() {
        return currentMaxMemoryInMB;
    }

    public void setCurrentMaxMemoryInMB(int currentMaxMemoryInMB) {
        this.currentMaxMemoryInMB = currentMaxMemoryInMB;
    }

    @Override
    public String toString() {
        // Includes all four fields, counter and current memory among them.
        return "MisaRiaMemoryOverFlowBehaviourSettings{" +
                "maxProbeCount=" + maxProbeCount +
                ", percentageIncrease=" + percentageIncrease +
                ", probeCounter=" + probeCounter +
                ", currentMaxMemoryInMB=" + currentMaxMemoryInMB +
                '}';
    }
}
