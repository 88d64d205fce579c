/*
 * Contract for building the ServiceStrategy that the main loop runs for a server socket;
 * implementations choose the strategy class from the enableThreadTimeControl flag.
 */
package com.misaria.impl.server.util.mainloop.factory;

import com.misaria.impl.server.util.mainloop.strategy.ServiceStrategy;
import com.misaria.impl.util.container.future.MisaRiaFutureContainer;
import com.misaria.impl.util.container.socket.MisaRiaSocketContainer;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.net.ServerSocket;

public interface MisaRiaConnectionStrategyCallableFactory {
   /**
    * The shown implementations pass every other argument unchanged to the chosen strategy's
    * constructor.
    */
   ServiceStrategy getConnectionStrategyCallable(boolean enableThreadTimeControl, ServerSocket serverSocket, MisaRiaSocketContainer misaRiaSocketContainer, MisaRiaFutureContainer misaRiaFutureContainer, MisaRiaEntryPoint misaRiaEntryPoint, int entryPointThreadPoolSize, String serverName, MisaRiaLogger misaRiaLogger, ClassLoader classLoader, int soTimeout, boolean logPeriodicOnDebug);
}
