/*
 * A checked exception that carries a message and, optionally, the cause it wraps.
 */
package com.misaria.impl.manager.microserviceprocess.helper.processmemory.exception;

/**
 * Thrown when the memory error keeper cannot start or stop its periodic check.
 */
public class MisaRiaProcessMemoryHelperException extends Exception {

    public MisaRiaProcessMemoryHelperException(String message) {
        super(message);
    }

    public MisaRiaProcessMemoryHelperException(String message, Throwable cause) {
        super(message, cause);
    }
}
