/*
 * Shaped like MisaRiaAsynchronousBusException: a message-only constructor, and one that chains an
 * underlying Throwable that getCause returns later.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.exception;

/**
 * Checked exception declared by MisaRiaCycleTaskListBus.addTask for failed additions.
 */
public class MisaRiaCycleTaskListBusException extends Exception {

    public MisaRiaCycleTaskListBusException(String message) {
        super(message);
    }

    public MisaRiaCycleTaskListBusException(String message, Throwable cause) {
        super(message, cause);
    }
}
