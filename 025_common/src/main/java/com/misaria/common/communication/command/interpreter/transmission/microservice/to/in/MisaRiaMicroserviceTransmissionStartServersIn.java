/*
 * A request with one primitive flag.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of START_SERVERS: opens the microservice's servers when doOperation is true.
 */
public class MisaRiaMicroserviceTransmissionStartServersIn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive boolean, so it stays false until setDoOperation(true) is called and a new instance
     * asks for no servers to open. The boxed flag of the bean-names request starts as null
     * instead.
     */
    private boolean doOperation;

    public boolean isDoOperation() {
        return doOperation;
    }

    public void setDoOperation(boolean doOperation) {
        this.doOperation = doOperation;
    }

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionStartServersIn{doOperation=" + doOperation + "}";
    }
}
