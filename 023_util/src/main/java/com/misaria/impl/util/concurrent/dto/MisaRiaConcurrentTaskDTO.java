/*
 * Mutable holder with a public no-argument constructor and plain getters and setters; nothing ties
 * the two fields together, so setting one never clears the other.
 */
package com.misaria.impl.util.concurrent.dto;

/**
 * Result of one concurrent task: the value it returned or the throwable it ended with.
 */
public class MisaRiaConcurrentTaskDTO {

    private Object value;

    private Throwable throwable;

    public MisaRiaConcurrentTaskDTO() {
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
