/*
 * No fields: an instance only selects this operation, and toString returns the bare class name,
 * which keeps a printed envelope short.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of START_APPLICATION_CONTAINER: builds the microservice's application container.
 */
public class MisaRiaMicroserviceTransmissionStartApplicationContainerIn implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionStartApplicationContainerIn";
    }
}
