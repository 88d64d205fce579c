/*
 * Builds the adding-connection ServiceStrategy. destroyThreadOnTimeout picks the
 * thread-time-control variant, and otherwise the plain variant is built. Every other argument is
 * forwarded unchanged, so the factory holds no state and each call returns a new strategy
 * instance. It has the same shape as the closing-connection factory and differs only in which pair
 * of classes it constructs.
 */
package com.misaria.impl.server.jnative.defaults.factory.strategy.service.impl;

import com.misaria.impl.server.jnative.defaults.factory.strategy.service.MisaRiaConnectionStrategyCallableFactory;
import com.misaria.impl.server.jnative.defaults.strategy.service.ServiceStrategy;
import com.misaria.impl.server.jnative.defaults.strategy.service.impl.MisaRiaAddingConnectionServiceStrategyImpl;
import com.misaria.impl.server.jnative.defaults.strategy.service.impl.MisaRiaAddingConnectionWithThreadTimeControlServiceStrategyImpl;
import com.misaria.impl.util.container.future.MisaRiaFutureContainer;
import com.misaria.impl.util.container.socket.MisaRiaSocketContainer;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.net.ServerSocket;

public class MisaRiaAddingConnectionServiceStrategyFactoryImpl implements MisaRiaConnectionStrategyCallableFactory {
    /**
     * No argument is checked for null or range here; values such as soTimeout and
     * entryPointThreadPoolSize go straight to the chosen constructor.
     */
    @Override
    public ServiceStrategy getConnectionStrategyCallable(boolean destroyThreadOnTimeout, ServerSocket serverSocket, MisaRiaSocketContainer misaRiaSocketContainer, MisaRiaFutureContainer misaRiaFutureContainer, MisaRiaEntryPoint misaRiaEntryPoint, int entryPointThreadPoolSize, String serverName, MisaRiaLogger misaRiaLogger, ClassLoader classLoader, int soTimeout, boolean logPeriodicOnDebug) {
        // Only the thread-time-control variant receives misaRiaFutureContainer. The other variant
        // never gets it, so when destroyThreadOnTimeout is false the container passed in has no
        // effect.
        if (destroyThreadOnTimeout) {
            // The argument order must match this constructor, where the future container comes
            // right after the socket container.
            return new MisaRiaAddingConnectionWithThreadTimeControlServiceStrategyImpl(serverSocket, misaRiaSocketContainer, misaRiaFutureContainer, misaRiaEntryPoint, entryPointThreadPoolSize, serverName, misaRiaLogger, classLoader, soTimeout, logPeriodicOnDebug);
        } else {
            // Same arguments as above minus the future container, in the same relative order.
            return new MisaRiaAddingConnectionServiceStrategyImpl(serverSocket, misaRiaSocketContainer, misaRiaEntryPoint, entryPointThreadPoolSize, serverName, misaRiaLogger, classLoader, soTimeout, logPeriodicOnDebug);
        }
    }
}
