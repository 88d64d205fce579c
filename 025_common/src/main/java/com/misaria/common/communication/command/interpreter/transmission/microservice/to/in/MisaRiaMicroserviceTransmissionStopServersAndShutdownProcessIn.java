/*
 * Marker request with no fields; the instance's class picks the operation, and toString prints
 * just the class name.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of STOP_SERVERS_AND_SHUTDOWN_PROCESS: stops the microservice's servers and ends its process.
 */
public class MisaRiaMicroserviceTransmissionStopServersAndShutdownProcessIn implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionStopServersAndShutdownProcessIn";
    }
}
