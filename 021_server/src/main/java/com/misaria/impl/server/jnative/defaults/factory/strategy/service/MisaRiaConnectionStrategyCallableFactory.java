/*
 * Contract for building the ServiceStrategy that serves connections on a server socket, with every
 * collaborator and setting supplied per call.
 */
package com.misaria.impl.server.jnative.defaults.factory.strategy.service;

import com.misaria.impl.server.jnative.defaults.strategy.service.ServiceStrategy;
import com.misaria.impl.util.container.future.MisaRiaFutureContainer;
import com.misaria.impl.util.container.socket.MisaRiaSocketContainer;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.net.ServerSocket;

public interface MisaRiaConnectionStrategyCallableFactory {
    /**
     * In the shown implementations, destroyThreadOnTimeout selects the strategy variant, and only
     * the true case forwards misaRiaFutureContainer.
     */
    ServiceStrategy getConnectionStrategyCallable(boolean destroyThreadOnTimeout, ServerSocket serverSocket, MisaRiaSocketContainer misaRiaSocketContainer, MisaRiaFutureContainer misaRiaFutureContainer, MisaRiaEntryPoint misaRiaEntryPoint, int entryPointThreadPoolSize, String serverName, MisaRiaLogger misaRiaLogger, ClassLoader classLoader, int soTimeout, boolean logPeriodicOnDebug);
}
