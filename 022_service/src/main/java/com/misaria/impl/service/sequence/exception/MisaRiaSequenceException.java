/*
 * Carries sequence failures as an error code plus a default message, both handed to
 * MisaRiaBaseErrorCodeException. Each code is a fully qualified string ending in a running number.
 * The text-to-object base sequence throws METHOD_NOT_FOUND for a missing service or method name,
 * MULTIPLE_METHODS_FOUND for an overloaded name, and METHOD_SIGNATURE_DIFFERS when the argument
 * count does not match the parameter count.
 */
package com.misaria.impl.service.sequence.exception;

import com.misaria.interfaces.common.exception.base.MisaRiaBaseErrorCodeException;

/**
 * This class represents all sequence related errors that can occur within MisaRia
 */
public class MisaRiaSequenceException extends MisaRiaBaseErrorCodeException {
    /**
     * Error code thrown when invoked method was not found.
     */
    public static final String METHOD_NOT_FOUND = "com.misaria.impl.service.sequence.exception.MisaRiaSequenceException.error.001";
    /**
     * Error code thrown when multiple methods with same name was found.
     */
    public static final String MULTIPLE_METHODS_FOUND = "com.misaria.impl.service.sequence.exception.MisaRiaSequenceException.error.002";
    /**
     * Error code thrown when method signature incoming from client differs from signature used by defined method implementation.
     */
    public static final String METHOD_SIGNATURE_DIFFERS = "com.misaria.impl.service.sequence.exception.MisaRiaSequenceException.error.003";

    /**
     * Constructor to be used by other constructors in this and other classes inheriting from this one.
     *
     * @param errorCode      of the exception (Is used for fetching descriptions and further development of client system)
     * @param defaultMessage that will be used if mechanisms reposnisble for fetching translation of the error message into different language fails
     */
    public MisaRiaSequenceException(String errorCode, String defaultMessage) {
        super(errorCode, defaultMessage);
    }

    /**
     * Constructor to be used by other constructors in this and other classes inheriting from this one.
     *
     * @param errorCode      of the exception (Is used for fetching descriptions and further development of client system)
     * @param defaultMessage that will be used if mechanisms responsible for fetching translation of the error message into different language fails
     * @param cause          - throwable that was catched causing this exception to occur.
     */
    public MisaRiaSequenceException(String errorCode, String defaultMessage, Throwable cause) {
        // The cause form is used when another exception is the reason, such as a failed container
        // lookup. The two-argument form is used when the sequence itself detects the problem.
        super(errorCode, defaultMessage, cause);
    }
}
