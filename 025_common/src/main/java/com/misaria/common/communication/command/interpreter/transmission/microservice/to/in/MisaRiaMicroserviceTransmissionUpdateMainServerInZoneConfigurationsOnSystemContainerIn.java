/*
 * Carries an array of main-server configurations that is always set and read as a whole.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;

import java.io.Serializable;
import java.util.Arrays;

/**
 * In object of UPDATE_MAIN_SERVER_IN_ZONE_CONFIGURATIONS_ON_SYSTEM_CONTAINER: the main servers of
 * the zone, as the main server that runs the microservice knows them.
 */
public class MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn implements Serializable {

    private static final long serialVersionUID = 1L;

    private MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations;

    /**
     * Returns the stored array itself, so changing its elements changes what this object holds.
     */
    public MisaRiaMainServerInZoneConfiguration[] getMisaRiaMainServerInZoneConfigurations() {
        return misaRiaMainServerInZoneConfigurations;
    }

    /**
     * Keeps the caller's array without copying it and accepts null.
     */
    public void setMisaRiaMainServerInZoneConfigurations(MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations) {
        this.misaRiaMainServerInZoneConfigurations = misaRiaMainServerInZoneConfigurations;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element through its own toString, and prints null when the
        // array was never set.
        return "MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn{misaRiaMainServerInZoneConfigurations="
                + Arrays.toString(misaRiaMainServerInZoneConfigurations) + "}";
    }
}
