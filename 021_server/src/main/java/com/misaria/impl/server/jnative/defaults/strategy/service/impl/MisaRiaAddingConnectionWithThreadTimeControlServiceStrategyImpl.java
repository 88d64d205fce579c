/*
 * Accept loop like the plain adding strategy, which also records every served connection in a
 * MisaRiaFutureContainer. While isStarted holds, it accepts a socket, wraps it with the socket
 * container, submits it through serviceEntryPoint, and adds the returned future wrapper to the
 * future container. Because that wrapper holds the task's Future, and its thread while doEntry
 * runs, code that reads the container can reach each connection's task. Timeouts are logged and
 * ignored. Other errors are logged while running and end the loop after stop().
 */
package com.misaria.impl.server.jnative.defaults.strategy.service.impl;

import com.misaria.impl.server.jnative.defaults.strategy.service.base.MisaRiaBaseAbstractServiceStrategy;
import com.misaria.impl.util.container.future.MisaRiaFutureContainer;
import com.misaria.impl.util.container.socket.MisaRiaSocketContainer;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.wrapper.future.MisaRiaFutureWrapper;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * adding connection strategy which registers every started task in future container
 */
public class MisaRiaAddingConnectionWithThreadTimeControlServiceStrategyImpl extends MisaRiaBaseAbstractServiceStrategy {

    /**
     * Listening socket read by call(); if it is closed elsewhere, accept throws, which ends the
     * loop once isStarted is false.
     */
    private ServerSocket serverSocket;
    private MisaRiaSocketContainer misaRiaSocketContainer;
    /**
     * Receives one future wrapper for each connection handed to the pool; this class only adds to
     * it.
     */
    private MisaRiaFutureContainer misaRiaFutureContainer;
    /**
     * Appears only in the timeout log message; the real accept timeout comes from the server
     * socket's own setting.
     */
    private int soTimeout;

    /**
     * @param serverSocket                server socket
     * @param misaRiaSocketContainer       socket container
     * @param misaRiaFutureContainer       future container
     * @param misaRiaEntryPoint            misaRia entry point associated with server
     * @param entryPointThreadPoolSize    thread pool size associated with server
     * @param serverName                  server name associated with server
     * @param misaRiaLogger                associated logger
     * @param classLoader                 associated class loader
     * @param soTimeout                   socket timeout
     * @param logPeriodicOnDebug          based on this value debug log mechanism will log or not
     */
    public MisaRiaAddingConnectionWithThreadTimeControlServiceStrategyImpl(ServerSocket serverSocket,
                                                                          MisaRiaSocketContainer misaRiaSocketContainer,
                                                                          MisaRiaFutureContainer misaRiaFutureContainer,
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
        this.misaRiaFutureContainer = misaRiaFutureContainer;
        this.soTimeout = soTimeout;
    }

    @Override
    public Boolean call() throws Exception {

        // Volatile isStarted lets stop() on another thread end the loop at this check.
        while (isStarted) {
            try {
                Socket loadedSocket = serverSocket.accept();

                // A socket accepted after stop() is closed and the loop ends, so nothing is
                // submitted or registered.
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

                // The opened-socket count comes from the container and is logged next to the
                // configured pool size; it is not compared with it here.
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                    long currentThreadSize = misaRiaSocketContainer.getOpenedSocketCounter();
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(22,
                                LogMode.DEBUG, "server name:" + serverName + " current executing socket count is:" + currentThreadSize + ", defined maxThreadPoolSize is:" + entryPointThreadPoolSize);
                    }
                }

                // Wrapping first means the socket container is tied to the socket before the task
                // can start using it.
                MisaRiaFutureWrapper misaRiaFutureWrapper = serviceEntryPoint(loadedSocketWrapper);
                // Registered after serviceEntryPoint returns, so the wrapper already holds its
                // Future. Its thread is null while the task is queued, and it is reset to null
                // once doEntry finishes.
                misaRiaFutureContainer.addFutureWrapper(misaRiaFutureWrapper);
            } catch (SocketTimeoutException socketTimeoutException) {
                // An accept timeout only means no client arrived. It is logged in DEBUG mode,
                // independent of logPeriodicOnDebug, and the loop re-checks isStarted.
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(23,
                            LogMode.DEBUG, "server name:" + serverName + " server socket timeout that means no client connection occurred during:" + soTimeout + " milliseconds");
                }
            } catch (Throwable th) {
                // Errors are logged and the next accept is tried while running. Once the flag is
                // false, any failure is read as the close command and stops the loop.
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
        // Returns TRUE when the loop ends, by either the flag check or a break.
        return Boolean.TRUE;
    }
}
