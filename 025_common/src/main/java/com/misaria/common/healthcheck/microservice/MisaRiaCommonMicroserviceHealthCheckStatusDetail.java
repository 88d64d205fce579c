/*
 * Carries one microservice's health figures between processes as a serializable bean: two
 * availability flags, active and maximum thread counts for three servers, a session count, three
 * JVM memory figures and a CPU load. Setters store each value as given and getters return it, so
 * nothing is computed, range-checked or kept consistent here. Identity rests on the name alone:
 * two snapshots of the same microservice with different figures are equal and take the same slot
 * in hash-based collections. toString shows only the name and the two flags.
 */
package com.misaria.common.healthcheck.microservice;

import java.io.Serializable;
import java.util.Objects;

/**
 * The health of one local microservice as the main server's load balancer sees it: whether it is
 * available, its servers' thread counts, its JVM memory and CPU load. Details are equal when their
 * names are equal.
 */
public class MisaRiaCommonMicroserviceHealthCheckStatusDetail implements Serializable {

    /**
     * Java serialization checks this value when reading, so it must change if the field set
     * changes in a way old readers cannot accept.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The only key for equals and hashCode; it may be null, and two details with null names are
     * equal.
     */
    private String name;
    private boolean available;
    /**
     * Starts true while available starts false, so a fresh detail reads as user-available but not
     * available until setAvailable is called.
     */
    private boolean userAvailableFlag = true;
    /**
     * Each active count is paired with a max count below it; nothing here keeps active at or under
     * max.
     */
    private long jrmcActiveThreads;
    private long jrmcMaxThreads;
    private long queueActiveThreads;
    private long queueMaxThreads;
    private long servletActiveThreads;
    private long servletMaxThreads;
    private long activeSessions;
    /**
     * The three memory figures are stored as given; no relation between max, total and free is
     * enforced.
     */
    private long jvmMaxMemory;
    private long jvmTotalMemory;
    private long jvmFreeMemory;
    /**
     * A double with no range check, so any value, including NaN, is kept as set.
     */
    private double jvmProcessCpuLoad;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isUserAvailableFlag() {
        return userAvailableFlag;
    }

    public void setUserAvailableFlag(boolean userAvailableFlag) {
        this.userAvailableFlag = userAvailableFlag;
    }

    public long getJrmcActiveThreads() {
        return jrmcActiveThreads;
    }

    public void setJrmcActiveThreads(long jrmcActiveThreads) {
        this.jrmcActiveThreads = jrmcActiveThreads;
    }

    public long getJrmcMaxThreads() {
        return jrmcMaxThreads;
    }

    public void setJrmcMaxThreads(long jrmcMaxThreads) {
        this.jrmcMaxThreads = jrmcMaxThreads;
    }

    public long getQueueActiveThreads() {
        return queueActiveThreads;
    }

    public void setQueueActiveThreads(long queueActiveThreads) {
        this.queueActiveThreads = queueActiveThreads;
    }

    public long getQueueMaxThreads() {
        return queueMaxThreads;
    }

    public void setQueueMaxThreads(long queueMaxThreads) {
        this.queueMaxThreads = queueMaxThreads;
    }

    public long getServletActiveThreads() {
        return servletActiveThreads;
    }

    public void setServletActiveThreads(long servletActiveThreads) {
        this.servletActiveThreads = servletActiveThreads;
    }

    public long getServletMaxThreads() {
        return servletMaxThreads;
    }

    public void setServletMaxThreads(long servletMaxThreads) {
        this.servletMaxThreads = servletMaxThreads;
    }

    public long getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(long activeSessions) {
        this.activeSessions = activeSessions;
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rather than getClass, so a subclass instance with the same name compares
        // equal to this one.
        if (!(o instanceof MisaRiaCommonMicroserviceHealthCheckStatusDetail)) {
            return false;
        }
        // Objects.equals treats two null names as equal and never throws on a null name.
        return Objects.equals(name, ((MisaRiaCommonMicroserviceHealthCheckStatusDetail) o).name);
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, so equal details share a hash; changing the name
        // of a detail already held in a HashSet or HashMap key leaves it under its old hash.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Omits the thread, memory and CPU figures, so log lines built from this show no metrics.
        return "MisaRiaCommonMicroserviceHealthCheckStatusDetail{name='" + name + "', available=" + available +
                ", userAvailableFlag=" + userAvailableFlag + "}";
    }
}
