/*
 * Accepts client connections on a server socket in a loop for as long as the base class's
 * isStarted flag stays true, and turns away connections once the opened-socket counter reaches the
 * pool size plus 15%. Each admitted socket is wrapped together with the shared socket container
 * and handed to the inherited serviceEntryPoint. The future it returns is added to the shared
 * future container. Accept timeouts only lead to another pass of the loop, which rechecks
 * isStarted. Any other failure is logged, as an error while running or as info once stopped, and
 * call returns TRUE after the loop ends.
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

public class MisaRiaClosingConnectionWithThreadTimeControlServiceStrategyImpl extends MisaRiaBaseAbstractServiceStrategy {

    /**
     * Listening socket whose blocking accept drives the whole loop.
     */
    private ServerSocket serverSocket;

    /**
     * Source of the opened-socket count used as the load measure; also handed to every socket
     * wrapper.
     */
    private MisaRiaSocketContainer  misaRiaSocketContainer;

    private MisaRiaFutureContainer  misaRiaFutureContainer;

    /**
     * Used here only in the timeout log text.
     */
    private int soTimeout;

    public MisaRiaClosingConnectionWithThreadTimeControlServiceStrategyImpl
            (ServerSocket serverSocket,
             MisaRiaSocketContainer misaRiaSocketContainer,
             MisaRiaFutureContainer misaRiaFutureContainer,
             MisaRiaEntryPoint misaRiaEntryPoint,
             int             entryPointThreadPoolSize,
             String          serverName,
             MisaRiaLogger    misaRiaLogger,
             ClassLoader     classLoader,
             int             soTimeout,
             boolean         logPeriodicOnDebug
    )
    {
        super(misaRiaEntryPoint,
                entryPointThreadPoolSize,
                misaRiaLogger,
                classLoader,
                serverName,
                logPeriodicOnDebug);

        this.serverSocket = serverSocket;
        this.misaRiaSocketContainer = misaRiaSocketContainer;
        this.misaRiaFutureContainer = misaRiaFutureContainer;
        this.soTimeout = soTimeout;
    }

    @Override
    public Boolean call() throws Exception {

        // allow 15% more open connections than the entry point thread pool size
        int additionalTask = (int)(entryPointThreadPoolSize * 0.15);

        final int maxAmountOfTask = entryPointThreadPoolSize + additionalTask;

        while (isStarted) {

            Socket baseSocket = null;
            try {

                baseSocket = serverSocket.accept();

                // Stop can happen while accept is blocked, so the flag is checked again; a
                // connection accepted after stop is closed and the loop ends.
                if (isStarted) {

                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                        misaRiaLogger.log(
                                2,
                                LogMode.DEBUG,
                                "server name:" + serverName + " new connection received:" + baseSocket
                        );
                    }

                    // Read before this socket's wrapper is created.
                    final long currentThreadSize = misaRiaSocketContainer.getOpenedSocketCounter();

                    // With a pool size of 0 the limit is 0, so any counter value of zero or more
                    // rejects the connection.
                    if (currentThreadSize >= maxAmountOfTask) {


                        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) &&
                                logPeriodicOnDebug) {
                            misaRiaLogger.log(
                                    22,
                                    LogMode.WARN,
                                    "server:" + serverName + " is executing:" + currentThreadSize +
                                            " tasks now, estimated max task amount is:" + maxAmountOfTask +
                                            " so the connection described by client socket:" + baseSocket +
                                            " must be close"
                            );
                        }

                        // The rejected socket is closed without reaching the entry point, and
                        // continue goes straight back to accept.
                        MisaRiaNetUtil.closeResourceOnSocketAndSocket(
                                baseSocket,
                                true
                        );

                        continue;
                    }

                    final MisaRiaSocketWrapper misaRiaSocketWrapper =
                            new MisaRiaSocketWrapper(
                                    baseSocket,
                                    misaRiaSocketContainer);

                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) &&
                            logPeriodicOnDebug) {
                        misaRiaLogger.log(
                                23,
                                LogMode.DEBUG,
                                "server name:" + serverName +
                                        " current executing socket count is:" + currentThreadSize +
                                        ", defined maxThreadPoolSize is:" + entryPointThreadPoolSize);
                    }

                    MisaRiaFutureWrapper misaRiaFutureWrapper = serviceEntryPoint(misaRiaSocketWrapper);

                    // Only admitted connections get a future recorded; rejected ones leave no
                    // trace in this container.
                    misaRiaFutureContainer.addFutureWrapper(misaRiaFutureWrapper);

                } else {

                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(
                            baseSocket,
                            true
                    );

                    break;
                }

            } catch (SocketTimeoutException socketTimeoutException) {

                // An idle timeout is normal, so it is logged only in DEBUG mode and the loop
                // carries on.
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(
                            24,
                            LogMode.DEBUG,
                            "server name:" + serverName +
                                    " server socket timeout that means no client connection occurred during:" + soTimeout +
                                    " milliseconds"
                    );
                }

            } catch (Throwable th) {

                // Closing a ServerSocket makes a blocked accept throw, so after stop this branch
                // logs the expected close at info level, and the while condition then ends the
                // loop.
                if (isStarted) {
                    misaRiaLogger.log(
                            25,
                            LogMode.ERROR,
                            "server name:" + serverName + " problem with microservice socket occurred:",
                            th
                    );
                } else {
                    misaRiaLogger.log(
                            26,
                            LogMode.INFO,
                            "server name:"+serverName+" server socket received close command");
                }
            }
        }

        return Boolean.TRUE;
    }
}
