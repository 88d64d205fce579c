/*
 * Error-coded exception raised by the object-to-string converters. It adds nothing to
 * MisaRiaBaseErrorCodeException except the DEFAULT_ERROR_CODE constant. Every converter that turns
 * an object into JSON or XML passes that code when it wraps a failure, so callers can tell these
 * failures apart from others by their code.
 */
package com.misaria.impl.service.converter.exception;

import com.misaria.interfaces.common.exception.base.MisaRiaBaseErrorCodeException;

/**
 * Base exception class for any exceptions implementing implementations of MisaRiaObjectToStringConverter interface.
 */
public class MisaRiaObjectToStringConverterException extends MisaRiaBaseErrorCodeException {

    // -----------------------------------------------------------------------------------------------------------------
    // Class constants
    // -----------------------------------------------------------------------------------------------------------------

    public static final String DEFAULT_ERROR_CODE = "com.misaria.impl.service.converter.exception.MisaRiaObjectToStringConverterException.error.001";

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Constructor for new instances.
     *
     * @param errorCode      - error message key to a message in resource bundle
     * @param defaultMessage - default message
     */
    public MisaRiaObjectToStringConverterException(final String errorCode, final String defaultMessage) {
        // Both values go to the base class unchanged. No cause is attached, so wrapping another
        // exception needs the three-argument form instead.
        super(errorCode, defaultMessage);
    }

    /**
     * Constructor for new instances.
     *
     * @param errorCode      - error message key to a message in resource bundle
     * @param defaultMessage - default message
     * @param cause          - the cause (which is saved for later retrieval by the getCause() method). (A null value is permitted, and indicates that the
     *                       cause is nonexistent or unknown.)
     */
    public MisaRiaObjectToStringConverterException(final String errorCode, final String defaultMessage, final Throwable cause) {
        // The converters use this form and pass the caught Throwable, so the original encoder or
        // mapper error stays reachable through getCause.
        super(errorCode, defaultMessage, cause);
    }

    // -----------------------------------------------------------------------------------------------------------------

}
