/*
 * Checked exception that pairs a message with the underlying cause. The technical process
 * manager's start, stop and runtime-detail map methods throw it.
 */
package com.misaria.interfaces.manager.technicalprocess.exception;

/**
 * Thrown when the technical process manager cannot start, stop or read its processes' state.
 */
public class MisaRiaTechnicalProcessManagerException extends Exception {

    public MisaRiaTechnicalProcessManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
