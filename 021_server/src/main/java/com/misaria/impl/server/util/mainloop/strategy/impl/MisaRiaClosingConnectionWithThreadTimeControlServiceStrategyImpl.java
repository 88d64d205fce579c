package com.misaria.impl.server.util.mainloop.strategy.impl;

import com.misaria.impl.server.util.mainloop.strategy.base.MisaRiaBaseAbstractServiceStrategy;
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
 * Main-loop copy of the closing-connection strategy that also registers every submitted
 * connection in the future container.
 */
public class MisaRiaClosingConnectionWithThreadTimeControlServiceStrategyImpl extends MisaRiaBaseAbstractServiceStrategy {

    private ServerSocket serverSocket;
    private MisaRiaSocketContainer misaRiaSocketContainer;
    private MisaRiaFutureContainer misaRiaFutureContainer;
    private int soTimeout;

    public MisaRiaClosingConnectionWithThreadTimeControlServiceStrategyImpl(ServerSocket serverSocket,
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
        int additionalTask = (int) (entryPointThreadPoolSize * 0.15);
        int maxAmountOfTask = entryPointThreadPoolSize + additionalTask;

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

                long currentThreadSize = misaRiaSocketContainer.getOpenedSocketCounter();
                if (currentThreadSize >= maxAmountOfTask) {
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                        misaRiaLogger.log(22, LogMode.WARN, "server:" + serverName + " is executing:" + currentThreadSize
                                + " tasks now, estimated max task amount is:" + maxAmountOfTask
                                + " so the connection described by client socket:" + loadedSocket + " must be close");
                    }
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(loadedSocket, true);
                    continue;
                }

                MisaRiaSocketWrapper loadedSocketWrapper = new MisaRiaSocketWrapper(loadedSocket, misaRiaSocketContainer);

                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                    misaRiaLogger.log(23, LogMode.DEBUG, "server name:" + serverName + " current executing socket count is:"
                            + currentThreadSize + ", defined maxThreadPoolSize is:" + entryPointThreadPoolSize);
                }

                MisaRiaFutureWrapper misaRiaFutureWrapper = serviceEntryPoint(loadedSocketWrapper);
                misaRiaFutureContainer.addFutureWrapper(misaRiaFutureWrapper);
            } catch (SocketTimeoutException socketTimeoutException) {
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(24, LogMode.DEBUG, "server name:" + serverName
                            + " server socket timeout that means no client connection occurred during:" + soTimeout + " milliseconds");
                }
            } catch (Throwable th) {
                if (isStarted) {
                    misaRiaLogger.log(25, LogMode.ERROR, "server name:" + serverName + " problem with socket occurred:", th);
                } else {
                    misaRiaLogger.log(26, LogMode.INFO, "server name:" + serverName + " server socket received close command");
                    break;
                }
            }
        }
        return Boolean.TRUE;
    }
}
