/*
 * Serializable result of one operation run over several microservices: a flag and reason for an
 * empty run, a flag and failure text for an error, and a list of per-microservice outcomes.
 * Setters store values as given and nothing ties the fields together, so readers must check the
 * flags themselves. The Boolean wrappers can be null as well as true or false.
 */
package com.misaria.common.microservice.operation;

import com.misaria.common.microservice.operation.detail.MisaRiaCommonOperationOnMicroserviceStatusDetail;

import java.io.Serializable;
import java.util.List;

/**
 * Summary of an operation on microservices, as sent to clients.
 */
public class MisaRiaCommonOperationOnMicroserviceSummary implements Serializable {

    /**
     * Java serialization checks this value when reading, so it must change if the fields change in
     * a way old readers cannot accept.
     */
    private static final long serialVersionUID = 1L;

    /**
     * empty and emptyReason are linked by name only; setting one never sets the other.
     */
    private Boolean empty;
    private String emptyReason;
    /**
     * error may be null, true or false; unboxing a null here in a condition throws
     * NullPointerException.
     */
    private Boolean error;
    /**
     * A failure is carried as text, not as a Throwable object.
     */
    private String throwableAsString;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through the
     * getter; it may be null.
     */
    private List<MisaRiaCommonOperationOnMicroserviceStatusDetail> misaRiaOperationOnProcessStatusDetailsList;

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

    public List<MisaRiaCommonOperationOnMicroserviceStatusDetail> getMisaRiaOperationOnProcessStatusDetailsList() {
        return misaRiaOperationOnProcessStatusDetailsList;
    }

    public void setMisaRiaOperationOnProcessStatusDetailsList(List<MisaRiaCommonOperationOnMicroserviceStatusDetail> misaRiaOperationOnProcessStatusDetailsList) {
        this.misaRiaOperationOnProcessStatusDetailsList = misaRiaOperationOnProcessStatusDetailsList;
    }

    @Override
    public String toString() {
        // Each list element prints through its own toString, so the whole summary can be long when
        // many microservices are listed.
        return "MisaRiaCommonOperationOnMicroserviceSummary{" +
                "empty=" + empty +
                ", emptyReason='" + emptyReason + "'" +
                ", error=" + error +
                ", throwableAsString='" + throwableAsString + "'" +
                ", misaRiaOperationOnProcessStatusDetailsList=" + misaRiaOperationOnProcessStatusDetailsList +
                "}";
    }
}
