/*
 * A request with a single flag.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of GET_REMOTELY_BEAN_NAMES: asks for the names of the beans callable remotely when doOperation is true.
 */
public class MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean, so it can be null when never set as well as true or false; any code that
     * unboxes it has to handle the null case.
     */
    private Boolean doOperation;

    public Boolean getDoOperation() {
        return doOperation;
    }

    public void setDoOperation(Boolean doOperation) {
        this.doOperation = doOperation;
    }

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn{doOperation=" + doOperation + "}";
    }
}
