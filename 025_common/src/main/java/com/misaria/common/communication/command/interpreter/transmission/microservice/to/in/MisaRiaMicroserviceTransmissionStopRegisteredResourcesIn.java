/*
 * Marker request without fields; the class itself is the command, and toString returns only the
 * class name.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of STOP_REGISTERED_RESOURCES: stops the resources registered in the microservice.
 */
public class MisaRiaMicroserviceTransmissionStopRegisteredResourcesIn implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionStopRegisteredResourcesIn";
    }
}
