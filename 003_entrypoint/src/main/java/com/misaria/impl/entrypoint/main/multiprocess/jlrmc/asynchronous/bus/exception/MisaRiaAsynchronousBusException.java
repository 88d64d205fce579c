/*
 * Carries failures from the bus task list; addTask uses only the cause-keeping constructor,
 * wrapping whatever Throwable the append or debug logging raised.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.exception;

/**
 * Checked exception that MisaRiaAsynchronousBus.addTask throws when adding fails.
 */
public class MisaRiaAsynchronousBusException extends Exception {

    public MisaRiaAsynchronousBusException(String message) {
        super(message);
    }

    public MisaRiaAsynchronousBusException(String message, Throwable cause) {
        super(message, cause);
    }
}
