/*
 * Serializable result returned from executeCommand, so a command outcome travels as data rather
 * than as an exception. It mirrors the microservice summary field for field: empty plus reason,
 * error plus throwable text, or a list of per-process details. The class sets none of these itself
 * and does not stop more than one path from being set, so readers must check the flags before
 * trusting the list.
 */
package com.misaria.interfaces.manager.technicalprocess.technical.operation;

import com.misaria.interfaces.manager.technicalprocess.technical.operation.detail.MisaRiaOperationOnTechnicalStatusDetail;

import java.io.Serializable;
import java.util.List;

/**
 * Summary of a command on technical processes: one status detail per process, or why nothing was done, or the error that stopped it.
 */
public class MisaRiaOperationOnTechnicalSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The wrapper Booleans start as null, so test them with Boolean.TRUE.equals rather than by
     * unboxing.
     */
    private Boolean empty;
    private String emptyReason;
    private Boolean error;
    private String throwableAsString;
    /**
     * Null until set. The setter keeps the caller's reference, so later changes the caller makes
     * to that list show up here.
     */
    private List<MisaRiaOperationOnTechnicalStatusDetail> misaRiaOperationOnTechnicalStatusDetailsList;

    public Boolean getEmpty() {
        return empty;
    }

    public void setEmpty(Boolean empty) {
        this.empty = empty;
    }

    public String getEmptyReason() {
        return emptyReason;
    }

    public void setEmptyReason(String emptyReason) {
        this.emptyReason = emptyReason;
    }

    public Boolean getError() {
        return error;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    public String getThrowableAsString() {
        return throwableAsString;
    }

    public void setThrowableAsString(String throwableAsString) {
        this.throwableAsString = throwableAsString;
    }

    public List<MisaRiaOperationOnTechnicalStatusDetail> getMisaRiaOperationOnTechnicalStatusDetailsList() {
        return misaRiaOperationOnTechnicalStatusDetailsList;
    }

    public void setMisaRiaOperationOnTechnicalStatusDetailsList(List<MisaRiaOperationOnTechnicalStatusDetail> misaRiaOperationOnTechnicalStatusDetailsList) {
        this.misaRiaOperationOnTechnicalStatusDetailsList = misaRiaOperationOnTechnicalStatusDetailsList;
    }

    @Override
    public String toString() {
        // Prints each detail through its own toString, so the output grows with the number of
        // processes.
        return "MisaRiaOperationOnTechnicalSummary{" +
                "empty=" + empty +
                ", emptyReason='" + emptyReason + "'" +
                ", error=" + error +
                ", throwableAsString='" + throwableAsString + "'" +
                ", misaRiaOperationOnTechnicalStatusDetailsList=" + misaRiaOperationOnTechnicalStatusDetailsList +
                "}";
    }
}
