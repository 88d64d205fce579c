/*
 * Serializable reply that carries one set of names; the setter stores the given set and the getter
 * hands back that same reference.
 */
package com.misaria.common.communication.command.interpreter.transmission.microservice.to.out;

import java.io.Serializable;
import java.util.Set;

/**
 * Out object of GET_REMOTELY_BEAN_NAMES: the names of the microservice's beans callable remotely.
 */
public class MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared as the Set interface, so serializing this object succeeds only if the concrete set
     * assigned here is itself serializable.
     */
    private Set<String> remoteBeanNamesSet;

    public Set<String> getRemoteBeanNamesSet() {
        return remoteBeanNamesSet;
    }

    public void setRemoteBeanNamesSet(Set<String> remoteBeanNamesSet) {
        this.remoteBeanNamesSet = remoteBeanNamesSet;
    }

    @Override
    public String toString() {
        return "MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut{remoteBeanNamesSet=" + remoteBeanNamesSet + "}";
    }
}
