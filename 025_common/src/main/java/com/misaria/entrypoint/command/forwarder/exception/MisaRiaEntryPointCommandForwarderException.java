/*
 * Checked exception with the two usual constructors; the second keeps the cause so its stack trace
 * prints under this one, and callers must catch or declare it.
 */
package com.misaria.entrypoint.command.forwarder.exception;

/**
 * Thrown when a command could not be forwarded to an entry point, or the entry point reported
 * that the command failed.
 */
public class MisaRiaEntryPointCommandForwarderException extends Exception {

    public MisaRiaEntryPointCommandForwarderException(String message) {
        super(message);
    }

    public MisaRiaEntryPointCommandForwarderException(String message, Throwable cause) {
        super(message, cause);
    }
}
