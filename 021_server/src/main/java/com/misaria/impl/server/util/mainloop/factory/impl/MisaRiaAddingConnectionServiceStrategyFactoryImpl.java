/*
 * Builds the adding-connection ServiceStrategy for a server socket. It returns the
 * thread-time-controlled variant when enableThreadTimeControl is true and the plain variant
 * otherwise. Each call returns a new strategy object, and the factory keeps no state, so one
 * instance can serve many servers.
 */
package com.misaria.impl.server.util.mainloop.factory.impl;

import com.misaria.impl.server.util.mainloop.factory.MisaRiaConnectionStrategyCallableFactory;
import com.misaria.impl.server.util.mainloop.strategy.ServiceStrategy;
import com.misaria.impl.server.util.mainloop.strategy.impl.MisaRiaAddingConnectionServiceStrategyImpl;
import com.misaria.impl.server.util.mainloop.strategy.impl.MisaRiaAddingConnectionWithThreadTimeControlServiceStrategyImpl;
import com.misaria.impl.util.container.future.MisaRiaFutureContainer;
import com.misaria.impl.util.container.socket.MisaRiaSocketContainer;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.net.ServerSocket;

public class MisaRiaAddingConnectionServiceStrategyFactoryImpl implements MisaRiaConnectionStrategyCallableFactory {
    @Override
    public ServiceStrategy getConnectionStrategyCallable(boolean enableThreadTimeControl, ServerSocket serverSocket, MisaRiaSocketContainer misaRiaSocketContainer, MisaRiaFutureContainer misaRiaFutureContainer, MisaRiaEntryPoint misaRiaEntryPoint, int entryPointThreadPoolSize, String serverName, MisaRiaLogger misaRiaLogger, ClassLoader classLoader, int soTimeout, boolean logPeriodicOnDebug) {
        // Only the time-controlled variant gets misaRiaFutureContainer. It may be null when
        // enableThreadTimeControl is false because it is dropped there.
        if (enableThreadTimeControl){
            // Takes the same arguments as the plain variant, plus misaRiaFutureContainer placed
            // third, right after misaRiaSocketContainer; keep that order if either constructor
            // changes.
            return new MisaRiaAddingConnectionWithThreadTimeControlServiceStrategyImpl(serverSocket,misaRiaSocketContainer,misaRiaFutureContainer,misaRiaEntryPoint,entryPointThreadPoolSize,serverName,misaRiaLogger,classLoader,soTimeout,logPeriodicOnDebug);

        }
        // The nine arguments keep the same order as in the interface method, with
        // misaRiaFutureContainer left out.
        return new MisaRiaAddingConnectionServiceStrategyImpl(serverSocket,misaRiaSocketContainer,misaRiaEntryPoint,entryPointThreadPoolSize,serverName,misaRiaLogger,classLoader,soTimeout,logPeriodicOnDebug);
    }
}
