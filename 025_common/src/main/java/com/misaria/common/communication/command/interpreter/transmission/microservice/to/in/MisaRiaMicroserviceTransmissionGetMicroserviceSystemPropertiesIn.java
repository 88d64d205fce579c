/*
 * Holds no fields, so the request is the class itself; toString prints the simple class name, so a
 * printed envelope shows which request it held.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of GET_MICROSERVICE_SYSTEM_PROPERTIES: asks for the microservice JVM's system properties.
 */
public class MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn";
    }
}
