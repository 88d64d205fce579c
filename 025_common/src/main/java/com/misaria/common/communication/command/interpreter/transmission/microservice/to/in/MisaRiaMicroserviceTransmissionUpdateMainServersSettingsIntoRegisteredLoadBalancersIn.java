/*
 * Holds one flag in a serializable request object: the sender sets it, the receiver reads it
 * through getDoOperation, and toString renders it as doOperation=<value>.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of UPDATE_MAIN_SERVERS_SETTINGS_IN_REGISTERED_LOAD_BALANCERS: refreshes the main servers known to the microservice's load balancers when doOperation is true.
 */
public class MisaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Boolean, so it has three states, null when never set besides true and false; code that
     * unboxes it, as in if (getDoOperation()), throws NullPointerException on null.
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
        return "MisaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn{doOperation=" + doOperation + "}";
    }
}
