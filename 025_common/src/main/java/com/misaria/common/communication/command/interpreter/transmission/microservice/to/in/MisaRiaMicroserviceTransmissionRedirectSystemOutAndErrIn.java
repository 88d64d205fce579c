/*
 * Marker request with no fields; sending an instance is the whole command, and its toString is
 * just the class name.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of REDIRECT_SYSTEM_OUT_AND_ERR: sends the microservice's standard output and error to its own log.
 */
public class MisaRiaMicroserviceTransmissionRedirectSystemOutAndErrIn implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionRedirectSystemOutAndErrIn";
    }
}
