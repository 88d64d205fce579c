/*
 * Serializable snapshot sent to monitoring: an array of per-server details plus four JVM figures,
 * all filled through setters. The nested detail class is an inner class, not a static one. So each
 * detail holds a hidden reference to its outer snapshot and can only be created through an outer
 * instance, as in outer.new MainServerStatusDetail(). Serializing a detail therefore also
 * serializes its enclosing snapshot. toString prints the array's elements through Arrays.toString.
 */
package com.misaria.common.healthcheck.main;

import com.misaria.common.enums.entrypoint.MisaRiaCommonEntryPointType;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The health of the main server as monitoring sees it: one status detail per native server (its
 * thread counts and entry point type), and the JVM's memory and CPU load.
 */
public class MisaRiaCommonMainServerHealthCheckStatusDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; Arrays.toString prints null in that case instead of throwing.
     */
    private MainServerStatusDetail[] mainServerStatusDetails;
    private long jvmMaxMemory;
    private long jvmTotalMemory;
    private long jvmFreeMemory;
    /**
     * Stored as given; no range is checked here.
     */
    private double jvmProcessCpuLoad;

    public MainServerStatusDetail[] getMainServerStatusDetails() {
        return mainServerStatusDetails;
    }

    /**
     * Stores the array by reference, so later changes to its elements still show in this snapshot.
     */
    public void setMainServerStatusDetails(MainServerStatusDetail[] mainServerStatusDetails) {
        this.mainServerStatusDetails = mainServerStatusDetails;
    }

    public long getJvmMaxMemory() {
        return jvmMaxMemory;
    }

    public void setJvmMaxMemory(long jvmMaxMemory) {
        this.jvmMaxMemory = jvmMaxMemory;
    }

    public long getJvmTotalMemory() {
        return jvmTotalMemory;
    }

    public void setJvmTotalMemory(long jvmTotalMemory) {
        this.jvmTotalMemory = jvmTotalMemory;
    }

    public long getJvmFreeMemory() {
        return jvmFreeMemory;
    }

    public void setJvmFreeMemory(long jvmFreeMemory) {
        this.jvmFreeMemory = jvmFreeMemory;
    }

    public double getJvmProcessCpuLoad() {
        return jvmProcessCpuLoad;
    }

    public void setJvmProcessCpuLoad(double jvmProcessCpuLoad) {
        this.jvmProcessCpuLoad = jvmProcessCpuLoad;
    }

    @Override
    public String toString() {
        // Arrays.toString calls each element's toString, so the detail lines appear nested inside
        // this one.
        return "MisaRiaCommonMainServerHealthCheckStatusDetail{" +
                "mainServerStatusDetails=" + Arrays.toString(mainServerStatusDetails) +
                ", jvmMaxMemory=" + jvmMaxMemory +
                ", jvmTotalMemory=" + jvmTotalMemory +
                ", jvmFreeMemory=" + jvmFreeMemory +
                ", jvmProcessCpuLoad=" + jvmProcessCpuLoad +
                '}';
    }

    /**
     * One native server of the main server. An inner class: each instance is created from, and
     * serialized together with, its enclosing detail.
     */
    public class MainServerStatusDetail implements Serializable {

        /**
         * The inner class has its own serialVersionUID; the outer class's id does not cover it.
         */
        private static final long serialVersionUID = 1L;

        private String name;
        /**
         * Both counts are plain longs; nothing here keeps activeThreads at or below maxThreads.
         */
        private long activeThreads;
        private long maxThreads;
        /**
         * Null until set; toString then prints null.
         */
        private MisaRiaCommonEntryPointType misaRiaCommonEntryPointType;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getActiveThreads() {
            return activeThreads;
        }

        public void setActiveThreads(long activeThreads) {
            this.activeThreads = activeThreads;
        }

        public long getMaxThreads() {
            return maxThreads;
        }

        public void setMaxThreads(long maxThreads) {
            this.maxThreads = maxThreads;
        }

        public MisaRiaCommonEntryPointType getMisaRiaCommonEntryPointType() {
            return misaRiaCommonEntryPointType;
        }

        public void setMisaRiaCommonEntryPointType(MisaRiaCommonEntryPointType misaRiaCommonEntryPointType) {
            this.misaRiaCommonEntryPointType = misaRiaCommonEntryPointType;
        }

        @Override
        public String toString() {
            // Quotes the name but not the numbers or the enum value.
            return "MainServerStatusDetail{" +
                    "name='" + name + '\'' +
                    ", activeThreads=" + activeThreads +
                    ", maxThreads=" + maxThreads +
                    ", misaRiaCommonEntryPointType=" + misaRiaCommonEntryPointType +
                    '}';
        }
    }
}
