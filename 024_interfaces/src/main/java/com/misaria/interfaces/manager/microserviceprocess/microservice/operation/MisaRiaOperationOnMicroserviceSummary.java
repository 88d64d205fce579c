/*
 * Serializable result that a manager fills after running an operation on microservices. Three
 * outcomes share one shape: the empty flag with its reason, the error flag with the throwable
 * text, or the per-microservice detail list. The class does not stop more than one of them from
 * being set. The flags are Boolean objects and start as null rather than false, so readers should
 * compare them with Boolean.TRUE instead of unboxing them.
 */
package com.misaria.interfaces.manager.microserviceprocess.microservice.operation;

import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;

import java.io.Serializable;
import java.util.List;

/**
 * Summary of an operation on microservices: one status detail per microservice, or why nothing was done, or the error that stopped it.
 */
public class MisaRiaOperationOnMicroserviceSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean empty;
    private String emptyReason;
    private Boolean error;
    /**
     * The failure is kept as text rather than as the Throwable, so serializing the summary does
     * not depend on the exception's class.
     */
    private String throwableAsString;
    /**
     * The field and accessor names say Process, but the elements are microservice details.
     * Renaming the field changes the default serialized form. The list is stored by reference and
     * stays null until set.
     */
    private List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnProcessStatusDetailsList;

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

    public List<MisaRiaOperationOnMicroserviceStatusDetail> getMisaRiaOperationOnProcessStatusDetailsList() {
        return misaRiaOperationOnProcessStatusDetailsList;
    }

    public void setMisaRiaOperationOnProcessStatusDetailsList(List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnProcessStatusDetailsList) {
        this.misaRiaOperationOnProcessStatusDetailsList = misaRiaOperationOnProcessStatusDetailsList;
    }

    @Override
    public String toString() {
        // Prints the whole list through each detail's own toString, so the output grows with the
        // number of microservices.
        return "MisaRiaOperationOnMicroserviceSummary{" +
                "empty=" + empty +
                ", emptyReason='" + emptyReason + "'" +
                ", error=" + error +
                ", throwableAsString='" + throwableAsString + "'" +
                ", misaRiaOperationOnProcessStatusDetailsList=" + misaRiaOperationOnProcessStatusDetailsList +
                "}";
    }
}
