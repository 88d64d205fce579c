/*
 * Checked exception of the technical process keeper helper, always built with both a message and a
 * cause.
 */
package com.misaria.impl.manager.technicalprocess.helper.exception;

/**
 * Thrown when the technical process keeper cannot register or stop its periodic check.
 */
public class MisaRiaTechnicalProcessKeeperHelperException extends Exception {

    /**
     * The only constructor, so a cause is always supplied, though it may be null.
     */
    public MisaRiaTechnicalProcessKeeperHelperException(String message, Throwable cause) {
        super(message, cause);
    }
}
