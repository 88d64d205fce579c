package com.misaria.impl.util.concurrent.task.exception;

/**
 * Class description:
 * Exception that can be thrown during executing task
 */
public class MisaRiaTaskCallableException extends Exception {

    /**
     * Constructor
     *
     * @param message message that is associated with exception
     */
    public MisaRiaTaskCallableException(String message) {

        // Checked, unlike MisaRiaConcurrentTaskDTOException, so callers of getResultObject must
        // handle it.
        super(message);
    }

    /**
     * Constructor
     *
     * @param message message that is associated with exception
     * @param cause   cause of exception
     */
    public MisaRiaTaskCallableException(String message, Throwable cause) {

        // The cause carries the task's own failure or an interrupt.
        super(message, cause);
    }
}
