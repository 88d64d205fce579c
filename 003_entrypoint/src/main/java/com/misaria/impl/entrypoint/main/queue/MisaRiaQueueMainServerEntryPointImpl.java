/*
 * Passes every connection straight to the microservice process manager's queue communication
 * process, so the manager must be set before any connection arrives.
 */
package com.misaria.impl.entrypoint.main.queue;

import com.misaria.impl.entrypoint.main.base.MisaRiaBaseAbstractMainServerEntryPoint;

import java.net.Socket;

public class MisaRiaQueueMainServerEntryPointImpl extends MisaRiaBaseAbstractMainServerEntryPoint {

    public MisaRiaQueueMainServerEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
    }

    @Override
    public void doInternalEntry(Socket socket, String serverName) {
        misaRiaMicroserviceProcessManager.doQueueCommunicationProcess(socket, serverName);
    }
}
