/*
 * Single-string request with a plain getter and setter; the name is null until it is set.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of UPDATE_MAIN_SERVER_NAME_ON_SYSTEM_CONTAINER: the name of the main server that runs
 * the microservice.
 */
public class MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mainServerName;

    public String getMainServerName() {
        return mainServerName;
    }

    public void setMainServerName(String mainServerName) {
        this.mainServerName = mainServerName;
    }

    @Override
    public String toString() {
        // Prints the name without quotes, so a missing name shows as mainServerName=null.
        return "MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn{mainServerName=" + mainServerName + "}";
    }
}
