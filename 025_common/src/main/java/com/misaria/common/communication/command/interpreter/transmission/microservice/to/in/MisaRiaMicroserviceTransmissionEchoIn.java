/*
 * Carries no data: the class alone tells the receiver what is asked, and toString returns just the
 * class name.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of ECHO: asks whether the microservice answers on its transmission port.
 */
public class MisaRiaMicroserviceTransmissionEchoIn implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionEchoIn";
    }
}
