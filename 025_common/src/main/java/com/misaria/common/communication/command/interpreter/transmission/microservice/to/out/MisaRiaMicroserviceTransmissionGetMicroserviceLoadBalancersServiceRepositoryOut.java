/*
 * Wraps one map as a serializable reply object; the sender sets it, the receiver reads it, and
 * toString prints the entries through Map.toString.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.out;

import java.io.Serializable;
import java.util.Map;

/**
 * Out object of GET_MICROSERVICE_LOAD_BALANCERS_SERVICE_REPOSITORY: the service repository of the microservice's own load balancers.
 */
public class MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Raw Map, so keys and values are untyped and readers must cast; serializing this object also
     * needs every key and value to be serializable.
     */
    private Map repositoryMap;

    public Map getRepositoryMap() {
        return repositoryMap;
    }

    public void setRepositoryMap(Map repositoryMap) {
        this.repositoryMap = repositoryMap;
    }

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut{repositoryMap=" + repositoryMap + "}";
    }
}
