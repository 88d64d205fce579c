package com.misaria.impl.server.util.mainloop.strategy.impl;

import com.misaria.impl.server.util.mainloop.strategy.base.MisaRiaBaseAbstractServiceStrategy;
import com.misaria.impl.util.container.socket.MisaRiaSocketContainer;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Main-loop copy of the adding-connection strategy: every accepted connection is handed to the
 * pool, however many wait in its queue.
 */
public class MisaRiaAddingConnectionServiceStrategyImpl extends MisaRiaBaseAbstractServiceStrategy {

    private ServerSocket serverSocket;
    private MisaRiaSocketContainer misaRiaSocketContainer;
    private int soTimeout;

    public MisaRiaAddingConnectionServiceStrategyImpl(ServerSocket serverSocket,
                                                     MisaRiaSocketContainer misaRiaSocketContainer,
                                                     MisaRiaEntryPoint misaRiaEntryPoint,
                                                     int entryPointThreadPoolSize,
                                                     String serverName,
                                                     MisaRiaLogger misaRiaLogger,
                                                     ClassLoader classLoader,
                                                     int soTimeout,
                                                     boolean logPeriodicOnDebug) {
        super(misaRiaEntryPoint, entryPointThreadPoolSize, misaRiaLogger, classLoader, serverName, logPeriodicOnDebug);
        this.serverSocket = serverSocket;
        this.misaRiaSocketContainer = misaRiaSocketContainer;
        this.soTimeout = soTimeout;
    }

    /**
     * Accept loop; it ends when stop() has cleared isStarted and accept returns or fails.
     */
    @Override
    public Boolean call() throws Exception {
        while (isStarted) {
            try {
                Socket loadedSocket = serverSocket.accept();

                if (!isStarted) {
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(loadedSocket, true);
                    break;
                }

                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                    misaRiaLogger.log(2, LogMode.DEBUG, "server name:" + serverName + " new connection received:" + loadedSocket);
                }

                MisaRiaSocketWrapper loadedSocketWrapper = new MisaRiaSocketWrapper(loadedSocket, misaRiaSocketContainer);

                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                    long currentThreadSize = misaRiaSocketContainer.getOpenedSocketCounter();
                    misaRiaLogger.log(22, LogMode.DEBUG, "server name:" + serverName + " current executing socket count is:"
                            + currentThreadSize + ", defined maxThreadPoolSize is:" + entryPointThreadPoolSize);
                }

                serviceEntryPoint(loadedSocketWrapper);
            } catch (SocketTimeoutException socketTimeoutException) {
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(23, LogMode.DEBUG, "server name:" + serverName
                            + " server socket timeout that means no client connection occurred during:" + soTimeout + " milliseconds");
                }
            } catch (Throwable th) {
                if (isStarted) {
                    misaRiaLogger.log(24, LogMode.ERROR, "server name:" + serverName + " problem with socket occurred:", th);
                } else {
                    misaRiaLogger.log(25, LogMode.INFO, "server name:" + serverName + " server socket received close command");
                    break;
                }
            }
        }
        return Boolean.TRUE;
    }
}
