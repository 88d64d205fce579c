/*
 * Holds one Properties instance as a serializable reply; Properties extends Hashtable, which is
 * serializable, so the object can be written to a stream as it is.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.out;

import java.io.Serializable;
import java.util.Properties;

/**
 * Out object of GET_MICROSERVICE_SYSTEM_PROPERTIES: the microservice JVM's system properties.
 */
public class MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setProperties is called, and toString then shows properties=null.
     */
    private Properties properties;

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut{properties=" + properties + "}";
    }
}
