/*
 * Serializable outcome of an operation on one microservice: its name, whether it ran correctly, an
 * error message and failure text. All fields start null and are stored as given, with no link
 * enforced between the flag and the error fields.
 */
package com.misaria.common.microservice.operation.detail;

import java.io.Serializable;

/**
 * Outcome of an operation on one microservice, as sent to clients.
 */
public class MisaRiaCommonOperationOnMicroserviceStatusDetail implements Serializable {

    /**
     * Java serialization checks this value when reading, so it must change if the fields change
     * incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * A wrapper: null before it is set, and unboxing that null throws NullPointerException.
     */
    private Boolean executedCorrectly;
    private String errorMessage;
    /**
     * Failure kept as text rather than as a Throwable object.
     */
    private String throwableAsString;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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
        // Null fields print as null, with strings inside quotes.
        return "MisaRiaCommonOperationOnMicroserviceStatusDetail{" +
                "name='" + name + "'" +
                ", executedCorrectly=" + executedCorrectly +
                ", errorMessage='" + errorMessage + "'" +
                ", throwableAsString='" + throwableAsString + "'" +
                "}";
    }
}
