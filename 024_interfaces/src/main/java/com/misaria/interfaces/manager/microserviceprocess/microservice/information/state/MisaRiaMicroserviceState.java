/*
 * Five plain constants with no data; the enum itself sets no allowed transitions between them.
 */
package com.misaria.interfaces.manager.microserviceprocess.microservice.information.state;

/**
 * Life-cycle state of a microservice in the process manager. The names must match MisaRiaCommonMicroserviceState.
 */
public enum MisaRiaMicroserviceState {
    NEW,
    DISTRIBUTED,
    RUNNING,
    STOPPED,
    TERMINATED
}
