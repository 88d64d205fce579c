/*
 * Serializable pair of a process id and a running flag for one technical process, stored as given.
 */
package com.misaria.common.technical.runtime;

import java.io.Serializable;

/**
 * Process id and running flag of one technical process, as sent to clients.
 */
public class MisaRiaCommonOSProcessAsTechnicalRuntimeDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String processId;
    /**
     * A Boolean wrapper, so null means not known and is distinct from false; unboxing null throws
     * NullPointerException.
     */
    private Boolean running;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public Boolean getRunning() {
        return running;
    }

    public void setRunning(Boolean running) {
        this.running = running;
    }

    @Override
    public String toString() {
        return "MisaRiaCommonOSProcessAsTechnicalRuntimeDetail{" +
                "processId='" + processId + "'" +
                ", running=" + running +
                "}";
    }
}
