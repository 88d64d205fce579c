/*
 * Mutable, serializable bean of one microservice's state as the process manager records it. It
 * holds times as ready-made strings, a checksum text, the type, a ready-after-distribution flag,
 * and two states so that the last transition stays visible. Every field starts null and stays null
 * until it is set. Nothing links or checks the fields, so keeping previous and current consistent
 * is up to the caller.
 */
package com.misaria.interfaces.manager.microserviceprocess.microservice.information;

import com.misaria.interfaces.manager.microserviceprocess.microservice.information.state.MisaRiaMicroserviceState;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;

import java.io.Serializable;

/**
 * State of one microservice kept by the process manager: current and previous state, type and the dates of its changes.
 */
public class MisaRiaMicroserviceStateDetail implements Serializable {

    /**
     * Explicit version 1: adding fields keeps older serialized forms readable, while removing or
     * retyping a field can break them.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Date-times are kept as strings in whatever format the setter was given; no parsing happens
     * here.
     */
    private String createdDateTime;
    private String distributedDateTime;
    private String updatedDateTime;
    /**
     * MD5 checksum as text; the bean stores it as given and never computes it.
     */
    private String md5;
    private MisaRiaMicroserviceType misaRiaProcessType;
    /**
     * A Boolean object, so besides true and false, null means not set yet.
     */
    private Boolean readyToStartAfterDistributionProcess;
    private MisaRiaMicroserviceState currentMisaRiaProcessState;
    private MisaRiaMicroserviceState previousMisaRiaProcessState;

    public String getCreatedDateTime() {
        return createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public String getDistributedDateTime() {
        return distributedDateTime;
    }

    public void setDistributedDateTime(String distributedDateTime) {
        this.distributedDateTime = distributedDateTime;
    }

    public String getUpdatedDateTime() {
        return updatedDateTime;
    }

    public void setUpdatedDateTime(String updatedDateTime) {
        this.updatedDateTime = updatedDateTime;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public MisaRiaMicroserviceType getMisaRiaProcessType() {
        return misaRiaProcessType;
    }

    public void setMisaRiaProcessType(MisaRiaMicroserviceType misaRiaProcessType) {
        this.misaRiaProcessType = misaRiaProcessType;
    }

    public Boolean getReadyToStartAfterDistributionProcess() {
        return readyToStartAfterDistributionProcess;
    }

    public void setReadyToStartAfterDistributionProcess(Boolean readyToStartAfterDistributionProcess) {
        this.readyToStartAfterDistributionProcess = readyToStartAfterDistributionProcess;
    }

    public MisaRiaMicroserviceState getCurrentMisaRiaProcessState() {
        return currentMisaRiaProcessState;
    }

    /**
     * Does not move the old value into previous; a caller that wants the history must call
     * setPreviousMisaRiaProcessState first.
     */
    public void setCurrentMisaRiaProcessState(MisaRiaMicroserviceState currentMisaRiaProcessState) {
        this.currentMisaRiaProcessState = currentMisaRiaProcessState;
    }

    public MisaRiaMicroserviceState getPreviousMisaRiaProcessState() {
        return previousMisaRiaProcessState;
    }

    public void setPreviousMisaRiaProcessState(MisaRiaMicroserviceState previousMisaRiaProcessState) {
        this.previousMisaRiaProcessState = previousMisaRiaProcessState;
    }

    @Override
    public String toString() {
        // Example: a new detail with only the type NATIVE set prints every other field as null,
        // and the string fields print as 'null' in quotes, for instance createdDateTime='null'.
        return "MisaRiaMicroserviceStateDetail{" +
                "createdDateTime='" + createdDateTime + "'" +
                ", distributedDateTime='" + distributedDateTime + "'" +
                ", updatedDateTime='" + updatedDateTime + "'" +
                ", md5='" + md5 + "'" +
                ", misaRiaProcessType=" + misaRiaProcessType +
                ", readyToStartAfterDistributionProcess=" + readyToStartAfterDistributionProcess +
                ", currentMisaRiaProcessState=" + currentMisaRiaProcessState +
                ", previousMisaRiaProcessState=" + previousMisaRiaProcessState +
                "}";
    }
}
