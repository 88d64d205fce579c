/*
 * Serializable per-process outcome held in the technical summary's detail list. Unlike the
 * microservice detail, it also carries the process id as a String. Every field is null until set.
 */
package com.misaria.interfaces.manager.technicalprocess.technical.operation.detail;

import java.io.Serializable;

/**
 * Outcome of a command on one technical process.
 */
public class MisaRiaOperationOnTechnicalStatusDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String pid;
    /**
     * Null until set, which differs from false; unboxing an unset value throws
     * NullPointerException.
     */
    private Boolean executedCorrectly;
    private String errorMessage;
    private String throwableAsString;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public Boolean getExecutedCorrectly() {
        return executedCorrectly;
    }

    public void setExecutedCorrectly(Boolean executedCorrectly) {
        this.executedCorrectly = executedCorrectly;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getThrowableAsString() {
        return throwableAsString;
    }

    public void setThrowableAsString(String throwableAsString) {
        this.throwableAsString = throwableAsString;
    }

    @Override
    public String toString() {
        // Null strings print as 'null' inside the quotes, the same as the literal text null.
        return "MisaRiaOperationOnTechnicalStatusDetail{" +
                "name='" + name + "'" +
                ", pid='" + pid + "'" +
                ", executedCorrectly=" + executedCorrectly +
                ", errorMessage='" + errorMessage + "'" +
                ", throwableAsString='" + throwableAsString + "'" +
                "}";
    }
}
