/*
 * Accept loop with no connection limit. While isStarted holds, it blocks in accept, wraps each
 * socket in a MisaRiaSocketWrapper bound to the socket container, and hands it to
 * serviceEntryPoint, discarding the returned future wrapper. Accept timeouts are logged and the
 * loop goes on. Other failures are logged and skipped while the strategy runs, but they end the
 * loop once stop() has cleared the flag.
 */
package com.misaria.impl.server.jnative.defaults.strategy.service.impl;

import com.misaria.impl.server.jnative.defaults.strategy.service.base.MisaRiaBaseAbstractServiceStrategy;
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
 * adding connection service strategy
 */
public class MisaRiaAddingConnectionServiceStrategyImpl extends MisaRiaBaseAbstractServiceStrategy {

    /**
     * Listening socket read by call(); if it is closed elsewhere, accept throws, and that ends the
     * loop when isStarted is already false.
     */
    private ServerSocket serverSocket;
    /**
     * Passed to each socket wrapper; here its opened-socket count is only logged.
     */
    private MisaRiaSocketContainer misaRiaSocketContainer;
    /**
     * Appears only in the timeout log message; the actual accept timeout is whatever the server
     * socket was configured with.
     */
    private int soTimeout;

    /**
     * @param serverSocket               server socket
     * @param misaRiaSocketContainer      socket container
     * @param misaRiaEntryPoint           misaRia entry point associated with server
     * @param entryPointThreadPoolSize   thread pool size associated with server
     * @param serverName                 server name associated with server
     * @param misaRiaLogger               associated logger
     * @param classLoader                associated class loader
     * @param soTimeout                  socket timeout
     * @param logPeriodicOnDebug         based on this value debug log mechanism will log or not
     */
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

    @Override
    public Boolean call() throws Exception {

        // isStarted is volatile, so a stop() from another thread ends the loop at this check.
        while (isStarted) {
            try {
                Socket loadedSocket = serverSocket.accept();

                // A connection accepted after stop() is closed at once rather than submitted to a
                // pool that is shutting down.
                if (!isStarted) {
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(loadedSocket, true);
                    break;
                }

                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                    misaRiaLogger.log(2,
                            LogMode.DEBUG, "server name:" + serverName + " new connection received:" + loadedSocket);
                }

                //wrap accepted socket together with socket container
                MisaRiaSocketWrapper loadedSocketWrapper = new MisaRiaSocketWrapper(loadedSocket, this.misaRiaSocketContainer);

                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                    long currentThreadSize = misaRiaSocketContainer.getOpenedSocketCounter();
                    misaRiaLogger.log(22,
                            LogMode.DEBUG, "server name:" + serverName + " current executing socket count is:" + currentThreadSize + ", defined maxThreadPoolSize is:" + entryPointThreadPoolSize);
                }

                // The returned future wrapper is dropped; the connection runs, or waits in the
                // pool queue, independently of this loop.
                serviceEntryPoint(loadedSocketWrapper);
            } catch (SocketTimeoutException socketTimeoutException) {
                // An accept timeout only means idle time. It is logged in DEBUG mode whatever
                // logPeriodicOnDebug is, and the loop re-checks isStarted.
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(23,
                            LogMode.DEBUG, "server name:" + serverName + " server socket timeout that means no client connection occurred during:" + soTimeout + " milliseconds");
                }
            } catch (Throwable th) {
                // While running, the error is logged and the next accept is tried. After stop, the
                // same error is taken as the shutdown signal and the loop ends.
                if (isStarted) {
                    misaRiaLogger.log(24,
                            LogMode.ERROR, "server name:" + serverName + " problem with microservice socket occurred:", th);
                } else {
                    misaRiaLogger.log(25,
                            LogMode.INFO, "server name:" + serverName + " server socket received close command");
                    break;
                }
            }
        }
        // Returns TRUE however the loop ended, whether through the flag check or a break.
        return Boolean.TRUE;
    }
}
