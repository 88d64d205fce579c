package com.misaria.impl.client.delegator.exception;

/**
 * Delegator exception for errors after which the request may be repeated.
 */
public class MisaRiaDelegatorWithPossibleRepeatException extends Exception {

    /**
     * Basic constructor for MisaRiaDelegatorWithPossibleRepeatException
     *
     * @param message Exception message
     * @param cause   Throwable cause
     */
    public MisaRiaDelegatorWithPossibleRepeatException(String message, Throwable cause) {
        // Checked and extends Exception, not MisaRiaDelegatorException, so catch blocks for the
        // delegator exception do not catch it.
        super(message, cause);
    }


    /**
     * Basic constructor for MisaRiaDelegatorWithPossibleRepeatException
     *
     * @param message Exception message
     */
    public MisaRiaDelegatorWithPossibleRepeatException(String message) {
        super(message);
    }
}
