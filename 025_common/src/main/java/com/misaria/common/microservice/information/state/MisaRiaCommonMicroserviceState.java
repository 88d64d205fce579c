/*
 * Lists the five life-cycle states a microservice can be reported in, with a getter that exposes
 * each constant's name as a bean property.
 */
package com.misaria.common.microservice.information.state;

/**
 * Life-cycle state of a microservice as sent to clients. The names match the process manager's MisaRiaMicroserviceState.
 */
public enum MisaRiaCommonMicroserviceState {
    NEW,
    DISTRIBUTED,
    RUNNING,
    STOPPED,
    TERMINATED;

    /**
     * Read by the string views of the state (monitoring's MBean), which show an enum by its getters.
     */
    public String getName() {
        return name();
    }
}
