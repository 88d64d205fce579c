/*
 * Serializable bean that carries a service failure back to the caller, with each failure detail as
 * a plain field. Everything is held as strings, string lists, a string map and bytes. Reasons and
 * solutions are therefore already text here, unlike the Object arrays in
 * MisaRiaBaseErrorCodeException.
 */
package com.misaria.interfaces.common.model.exception;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What a caller learns of a service's exception: its code, messages, HTTP status, stack trace and the serialized throwable.
 */
public class MisaRiaExceptionModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errorCode;
    private String errorMessage;
    /**
     * Held as a string, not a number.
     */
    private String errorHttpResponseStatus;
    private List<String> errorReasons;
    private List<String> errorSolutions;
    /**
     * Text form of the stack trace, kept apart from the serialized throwable below.
     */
    private String sourceStackTrace;
    private Map<String, String> additionalErrorCodeMap;
    /**
     * The getter and setter share this array without copying it.
     */
    private byte[] throwableAsByteArray;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorHttpResponseStatus() {
        return errorHttpResponseStatus;
    }

    public void setErrorHttpResponseStatus(String errorHttpResponseStatus) {
        this.errorHttpResponseStatus = errorHttpResponseStatus;
    }

    public List<String> getErrorReasons() {
        return errorReasons;
    }

    public void setErrorReasons(List<String> errorReasons) {
        this.errorReasons = errorReasons;
    }

    public List<String> getErrorSolutions() {
        return errorSolutions;
    }

    public void setErrorSolutions(List<String> errorSolutions) {
        this.errorSolutions = errorSolutions;
    }

    public String getSourceStackTrace() {
        return sourceStackTrace;
    }

    public void setSourceStackTrace(String sourceStackTrace) {
        this.sourceStackTrace = sourceStackTrace;
    }

    public Map<String, String> getAdditionalErrorCodeMap() {
        return additionalErrorCodeMap;
    }

    public void setAdditionalErrorCodeMap(Map<String, String> additionalErrorCodeMap) {
        this.additionalErrorCodeMap = additionalErrorCodeMap;
    }

    public byte[] getThrowableAsByteArray() {
        return throwableAsByteArray;
    }

    public void setThrowableAsByteArray(byte[] throwableAsByteArray) {
        this.throwableAsByteArray = throwableAsByteArray;
    }

}
