/*
 * Names sixteen balancing process manager operations, from starting, stopping and restarting
 * processes to reading and setting microservice configuration. The constants carry no fields or
 * behaviour, only their identity and order.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.type;

public enum MisaRiaBalancingProcessManagerFunctionEnum {

    START_ALL_PROCESSES_ON_START_PROCESS(),

    START_NEW_PROCESSES_BY_NAMES(),

    DO_PROCESS(),

    DO_ASYNCHRONOUS_PROCESS(),

    RESTART_PROCESSES_BY_NAMES(),

    STOP_ALL_PROCESSES(),

    STOP_FORCE_ALL_PROCESSES(),

    STOP_PROCESSES_BY_NAMES(),

    STOP_FORCE_PROCESSES_BY_NAMES(),

    GET_AVAILABLE_MICROSERVICES_NAMES(),

    GET_MICROSERVICES_CURRENT_REPOSITORY(),

    GET_LOCAL_MICROSERVICES_INFORMATION(),

    GET_MICROSERVICE_REMOTELY_SERVICES_NAMES(),

    SET_MICROSERVICE_CONFIGURATION(),

    GET_MICROSERVICE_CONFIGURATION(),

    PROPAGATE_MAIN_SERVER_CHANGE_CONFIGURATION_TO_RUNNING_PROCESSES(),

}
