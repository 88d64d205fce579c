/*
 * Checked exception describing a failed remote call. The constructors chain: the message-and-code
 * forms set errorCode, and the list-and-map forms add reasons, solutions and additional codes on
 * top. Of the two six-argument forms, one also stores a serialized throwable and the other a live
 * cause. Only the serialized throwable can be changed after construction.
 */
package com.misaria.interfaces.client.command.exception;

import java.util.List;
import java.util.Map;

/**
 * A remote call failed. It carries the error code and, for a service error, the remote reasons,
 * solutions, additional codes and the serialized original throwable.
 */
public class MisaRiaCommandException extends Exception {

    /**
     * Set by every constructor, though it is null when a caller passes null.
     */
    private String errorCode;
    /**
     * Null when the exception was built with only a message and a code, as are the solutions and
     * the map.
     */
    private List<String> errorReasons;
    private List<String> errorSolutions;
    private Map<String, String> additionalErrorCodeMap;
    /**
     * Raw bytes as given; nothing here deserializes them.
     */
    private byte[] throwableAsByteArray;

    public MisaRiaCommandException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public MisaRiaCommandException(String message, String errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public MisaRiaCommandException(String message, String errorCode, List<String> errorReasons,
                                   List<String> errorSolutions, Map<String, String> additionalErrorCodeMap) {
        // Delegates to the two-argument form, so errorCode is set in one place.
        this(message, errorCode);
        this.errorReasons = errorReasons;
        this.errorSolutions = errorSolutions;
        this.additionalErrorCodeMap = additionalErrorCodeMap;
    }

    public MisaRiaCommandException(String message, String errorCode, byte[] throwableAsByteArray, List<String> errorReasons,
                                   List<String> errorSolutions, Map<String, String> additionalErrorCodeMap) {
        // Sets the reasons, solutions and map first, then adds the bytes; this form has no cause.
        this(message, errorCode, errorReasons, errorSolutions, additionalErrorCodeMap);
        this.throwableAsByteArray = throwableAsByteArray;
    }

    public MisaRiaCommandException(String message, String errorCode, Throwable cause, List<String> errorReasons,
                                   List<String> errorSolutions, Map<String, String> additionalErrorCodeMap) {
        // A constructor can chain to only one other, and the cause must reach super here. So the
        // lists are assigned again instead of chaining to the list form.
        this(message, errorCode, cause);
        this.errorReasons = errorReasons;
        this.errorSolutions = errorSolutions;
        this.additionalErrorCodeMap = additionalErrorCodeMap;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public List<String> getErrorReasons() {
        return errorReasons;
    }

    public List<String> getErrorSolutions() {
        return errorSolutions;
    }

    public Map<String, String> getAdditionalErrorCodeMap() {
        return additionalErrorCodeMap;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it show in the exception.
     */
    public byte[] getThrowableAsByteArray() {
        return throwableAsByteArray;
    }

    public void setThrowableAsByteArray(byte[] throwableAsByteArray) {
        this.throwableAsByteArray = throwableAsByteArray;
    }
}
