/*
 * Checked exception that wraps the underlying cause with a message; callers of start and stop must
 * catch it or declare it.
 */
package com.misaria.interfaces.manager.monitoring.exception;

/**
 * Thrown when the monitoring manager cannot start or stop.
 */
public class MisaRiaMonitoringManagerException extends Exception {

    public MisaRiaMonitoringManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
