/*
 * Marker request without fields; the class itself names the command, and toString returns only
 * that class name.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of START_REGISTERED_RESOURCES: starts the load balancers and other resources registered in the microservice.
 */
public class MisaRiaMicroserviceTransmissionStartRegisteredResourcesIn implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionStartRegisteredResourcesIn";
    }
}
