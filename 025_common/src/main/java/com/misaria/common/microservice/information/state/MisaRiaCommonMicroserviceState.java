package com.misaria.common.microservice.information.state;

/**
 * Life-cycle state of a microservice as sent to clients. The names match the process manager's MisaRiaMicroserviceState.
 */
public enum MisaRiaCommonMicroserviceState {
    NEW,
    DISTRIBUTED,
    RUNNING,
    STOPPED,
    TERMINATED
}
