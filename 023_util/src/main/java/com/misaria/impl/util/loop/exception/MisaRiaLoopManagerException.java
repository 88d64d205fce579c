/*
 * Checked exception that the loop manager throws when registering or stopping a looped function
 * fails, keeping any underlying failure as its cause.
 */
package com.misaria.impl.util.loop.exception;

public class MisaRiaLoopManagerException extends Exception {
    public MisaRiaLoopManagerException(String message) {
        super(message);
    }

    public MisaRiaLoopManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
