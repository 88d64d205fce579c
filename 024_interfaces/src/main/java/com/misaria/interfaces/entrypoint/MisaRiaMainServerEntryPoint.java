/*
 * Adds what a main-server handler needs on top of the common entry point: a name and the process
 * manager it relays connections to.
 */
package com.misaria.interfaces.entrypoint;

import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;

/**
 * Entry point of the main server: it hands the connection on to the microservices through the
 * microservice process manager, or serves a main-server command itself.
 */
public interface MisaRiaMainServerEntryPoint extends MisaRiaEntryPoint {

    void setName(String entryPointName);

    /**
     * Without this manager the entry point has nothing to relay connections to.
     */
    void setMisaRiaMicroserviceProcessManager(MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager);
}
