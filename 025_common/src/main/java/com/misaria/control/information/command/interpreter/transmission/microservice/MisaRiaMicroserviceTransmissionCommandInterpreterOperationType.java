/*
 * Plain enum without fields or methods, so each constant is only a label and the work behind it
 * lives in whoever handles it; Enum.valueOf and name() use the exact spelling, so renaming a
 * constant such as the ADDTIONAL one changes its text form.
 */
package com.misaria.control.information.command.interpreter.transmission.microservice;

/**
 * The commands the main server sends to a microservice's transmission entry point; each names the
 * In object it carries and the Out object, if any, it gets back.
 */
public enum MisaRiaMicroserviceTransmissionCommandInterpreterOperationType {
    ECHO,
    UPDATE_MAIN_SERVER_IN_ZONE_CONFIGURATIONS_ON_SYSTEM_CONTAINER,
    UPDATE_MAIN_SERVER_NAME_ON_SYSTEM_CONTAINER,
    ADD_ADDTIONAL_INFORMATION_TO_MICROSERVICE_CONFIGURATION_FROM_MAIN_SERVER,
    START_SERVERS,
    START_APPLICATION_CONTAINER,
    START_REGISTERED_RESOURCES,
    STOP_REGISTERED_RESOURCES,
    STOP_SERVERS_AND_SHUTDOWN_PROCESS,
    REDIRECT_SYSTEM_OUT_AND_ERR,
    GET_MICROSERVICE_SYSTEM_PROPERTIES,
    GET_REMOTELY_BEAN_NAMES,
    GET_MICROSERVICE_LOAD_BALANCERS_SERVICE_REPOSITORY,
    UPDATE_MAIN_SERVERS_SETTINGS_IN_REGISTERED_LOAD_BALANCERS
}
