/*
 * Field-free marker whose only content is its class; all it defines is its serialVersionUID and a
 * fixed toString text equal to the class name.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.in;

import java.io.Serializable;

/**
 * In object of GET_MICROSERVICE_LOAD_BALANCERS_SERVICE_REPOSITORY: asks for the service repository of the microservice's own load balancers.
 */
public class MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryIn implements Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryIn";
    }
}
