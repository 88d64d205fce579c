/*
 * Base checked exception carrying a fixed error code, plus optional message parameters, reasons,
 * solutions and additional codes. The code and default message are set at construction. The rest
 * are attached afterwards through setters and stay null until then.
 */
package com.misaria.interfaces.common.exception.base;

import java.util.List;
import java.util.Map;

/**
 * An exception that carries an error code, the parameters of its message, and the reasons,
 * solutions and additional codes that the service exception handler turns into messages.
 * A reason or a solution is an array of code, default message and message parameters.
 */
public class MisaRiaBaseErrorCodeException extends Exception {

    /**
     * Final, so a thrown exception always keeps the code it was built with.
     */
    private final String errorCode;
    /**
     * Values for filling in the message; null unless set.
     */
    private Object[] messageParamsArray;
    /**
     * Nothing here checks that each array follows the layout described for the class.
     */
    private List<Object[]> errorReasons;
    private List<Object[]> errorSolutions;
    private Map<String, String> additionalErrorCodeMap;

    public MisaRiaBaseErrorCodeException(String errorCode, String defaultMessage) {
        super(defaultMessage);
        this.errorCode = errorCode;
    }

    public MisaRiaBaseErrorCodeException(String errorCode, String defaultMessage, Throwable cause) {
        super(defaultMessage, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Returns the stored array, so changes a caller makes to it show in the exception.
     */
    public Object[] getMessageParamsArray() {
        return messageParamsArray;
    }

    public void setMessageParamsArray(Object[] messageParamsArray) {
        this.messageParamsArray = messageParamsArray;
    }

    public List<Object[]> getErrorReasons() {
        return errorReasons;
    }

    public void setErrorReasons(List<Object[]> errorReasons) {
        this.errorReasons = errorReasons;
    }

    public List<Object[]> getErrorSolutions() {
        return errorSolutions;
    }

    public void setErrorSolutions(List<Object[]> errorSolutions) {
        this.errorSolutions = errorSolutions;
    }

    public Map<String, String> getAdditionalErrorCodeMap() {
        return additionalErrorCodeMap;
    }

    public void setAdditionalErrorCodeMap(Map<String, String> additionalErrorCodeMap) {
        this.additionalErrorCodeMap = additionalErrorCodeMap;
    }
}
