/*
 * Checked exception that holds only a message; it has no constructor that takes a cause.
 */
package com.misaria.interfaces.manager.eventlog.exception;

/**
 * Thrown when the event log manager cannot start or stop.
 */
public class MisaRiaEventLogManagerException extends Exception {

    public MisaRiaEventLogManagerException(String message) {
        super(message);
    }
}
