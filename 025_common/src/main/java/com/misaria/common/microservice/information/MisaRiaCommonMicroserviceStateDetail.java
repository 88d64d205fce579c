/*
 * Serializable bean describing one microservice's record for clients: three timestamps and a
 * checksum kept as strings, its kind, a readiness flag, and the current and previous life-cycle
 * states. Setters store values as given and getters return them, so every field may be null,
 * including the readiness flag, which is a Boolean wrapper with three possible values. No equals
 * or hashCode is defined, so two instances are equal only when they are the same object.
 */
package com.misaria.common.microservice.information;

import com.misaria.common.microservice.information.state.MisaRiaCommonMicroserviceState;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;

import java.io.Serializable;

/**
 * State of one microservice as sent to clients: current and previous state, type and the dates of its changes.
 */
public class MisaRiaCommonMicroserviceStateDetail implements Serializable {

    /**
     * Java serialization checks this value when reading, so it must change if the fields change in
     * a way old readers cannot accept.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The dates are plain strings; no format is parsed or checked here, so ordering or comparing
     * them is left to the reader.
     */
    private String createdDateTime;
    private String distributedDateTime;
    private String updatedDateTime;
    /**
     * Stored as given; nothing here computes it or checks it against anything.
     */
    private String md5;
    private MisaRiaCommonMicroserviceType misaRiaCommonMicroserviceType;
    /**
     * Null means not set and is distinct from false; unboxing it in a plain if throws
     * NullPointerException.
     */
    private Boolean readyToStartAfterDistributionProcess;
    /**
     * Current and previous states share one enum; nothing here checks that they differ or that the
     * pair follows any transition order.
     */
    private MisaRiaCommonMicroserviceState currentMisaRiaProcessState;
    /**
     * The field names follow different patterns for current and previous; Java serialization
     * matches fields by name, so renaming either breaks reading of data written before.
     */
    private MisaRiaCommonMicroserviceState previousMisaRiaCommonMicroserviceState;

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

    public MisaRiaCommonMicroserviceType getMisaRiaCommonMicroserviceType() {
        return misaRiaCommonMicroserviceType;
    }

    public void setMisaRiaCommonMicroserviceType(MisaRiaCommonMicroserviceType misaRiaCommonMicroserviceType) {
        this.misaRiaCommonMicroserviceType = misaRiaCommonMicroserviceType;
    }

    public Boolean getReadyToStartAfterDistributionProcess() {
        return readyToStartAfterDistributionProcess;
    }

    public void setReadyToStartAfterDistributionProcess(Boolean readyToStartAfterDistributionProcess) {
        this.readyToStartAfterDistributionProcess = readyToStartAfterDistributionProcess;
    }

    public MisaRiaCommonMicroserviceState getCurrentMisaRiaProcessState() {
        return currentMisaRiaProcessState;
    }

    public void setCurrentMisaRiaProcessState(MisaRiaCommonMicroserviceState currentMisaRiaProcessState) {
        this.currentMisaRiaProcessState = currentMisaRiaProcessState;
    }

    public MisaRiaCommonMicroserviceState getPreviousMisaRiaCommonMicroserviceState() {
        return previousMisaRiaCommonMicroserviceState;
    }

    public void setPreviousMisaRiaCommonMicroserviceState(MisaRiaCommonMicroserviceState previousMisaRiaCommonMicroserviceState) {
        this.previousMisaRiaCommonMicroserviceState = previousMisaRiaCommonMicroserviceState;
    }

    @Override
    public String toString() {
        // Enum fields print through their toString, which gives the constant name, and null fields
        // print as null.
        return "MisaRiaCommonMicroserviceStateDetail{" +
                "createdDateTime='" + createdDateTime + "'" +
                ", distributedDateTime='" + distributedDateTime + "'" +
                ", updatedDateTime='" + updatedDateTime + "'" +
                ", md5='" + md5 + "'" +
                ", misaRiaCommonMicroserviceType=" + misaRiaCommonMicroserviceType +
                ", readyToStartAfterDistributionProcess=" + readyToStartAfterDistributionProcess +
                ", currentMisaRiaProcessState=" + currentMisaRiaProcessState +
                ", previousMisaRiaCommonMicroserviceState=" + previousMisaRiaCommonMicroserviceState +
                "}";
    }
}
