/*
 * Answer envelope with three independent fields and no constructor. Output, the globalError flag
 * and the stack trace text start as null or false and are filled only by setters. Nothing here
 * ties them together, so any mix of them may be set.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to;

import java.io.Serializable;

/**
 * A microservice's answer to a transmission command: the Out object of the operation, or the
 * error that stopped it with its stack trace as text.
 */
public class MisaRiaMicroserviceTransmissionOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object output;
    private boolean globalError;
    /**
     * The stack trace travels as text rather than as a Throwable, so the receiver needs no
     * exception class to read it.
     */
    private String throwableStackAsString;

    public Object getOutput() {
        return output;
    }

    public void setOutput(Object output) {
        this.output = output;
    }

    public boolean isGlobalError() {
        return globalError;
    }

    public void setGlobalError(boolean globalError) {
        this.globalError = globalError;
    }

    public String getThrowableStackAsString() {
        return throwableStackAsString;
    }

    public void setThrowableStackAsString(String throwableStackAsString) {
        this.throwableStackAsString = throwableStackAsString;
    }

    @Override
    public String toString() {
        // Leaves the stack trace out, which keeps the printed line short.
        return "MisaRiaMicroserviceTransmissionOutput{globalError=" + globalError + ", output=" + output + "}";
    }
}
