/*
 * Accept loop that limits load by open sockets. The limit is the pool size plus 15 percent,
 * rounded down, and it is computed once when call() starts. Each accepted socket is checked
 * against the socket container's opened-socket count. At or above the limit it is closed unserved;
 * below it, the socket is wrapped with the container and passed to serviceEntryPoint. Timeouts are
 * logged and ignored. Other errors are logged while running and end the loop after stop() has
 * cleared isStarted.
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
 * closing clients connections when opened sockets reach thread pool size plus 15% reserve
 */
public class MisaRiaClosingConnectionServiceStrategyImpl extends MisaRiaBaseAbstractServiceStrategy {

    /**
     * Listening socket read by call(); closing it elsewhere makes accept throw, and that ends the
     * loop once isStarted is false.
     */
    private ServerSocket serverSocket;
    /**
     * Its opened-socket count is the figure compared against the limit; it is also given to each
     * wrapper of an accepted socket.
     */
    private MisaRiaSocketContainer misaRiaSocketContainer;
    /**
     * Used only in the timeout log message; the accept timeout itself is set on the server socket.
     */
    private int soTimeout;

    /**
     * @param serverSocket                server socket
     * @param misaRiaSocketContainer       socket container
     * @param misaRiaEntryPoint            misaRia entry point associated with server
     * @param entryPointThreadPoolSize    thread pool size associated with server
     * @param serverName                  server name associated with server
     * @param misaRiaLogger                associated logger
     * @param classLoader                 associated class loader
     * @param soTimeout                   socket timeout
     * @param logPeriodicOnDebug          based on this value debug log mechanism will log or not
     */
    public MisaRiaClosingConnectionServiceStrategyImpl(ServerSocket serverSocket,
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

        // The cast truncates: 100 gives 15 and a limit of 115, 10 gives 1 (from 1.5) and a limit
        // of 11, and 6 gives 0 (from 0.9), so small pools get no reserve.
        int additionalTask = (int) (this.entryPointThreadPoolSize * 0.15);
        int maxAmountOfTask = this.entryPointThreadPoolSize + additionalTask;

        // isStarted is volatile, so stop() on another thread ends the loop at this check.
        while (isStarted) {
            try {
                Socket loadedSocket = serverSocket.accept();

                // A connection accepted after stop() is closed before the limit check and the loop
                // ends.
                if (!isStarted) {
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(loadedSocket, true);
                    break;
                }

                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                    misaRiaLogger.log(2,
                            LogMode.DEBUG, "server name:" + serverName + " new connection received:" + loadedSocket);
                }

                // The count is read before this socket is wrapped.
                long currentThreadSize = misaRiaSocketContainer.getOpenedSocketCounter();
                // With a limit of 115, a count of 115 or more closes the new socket, and 114 lets
                // it through. The limit does not change while the loop runs.
                if (currentThreadSize >= maxAmountOfTask) {
                    // The rejection is logged at WARN level, but only when DEBUG mode and
                    // logPeriodicOnDebug both hold.
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                        misaRiaLogger.log(22,
                                LogMode.WARN, "server:" + serverName + " is executing:" + currentThreadSize +
                                        " tasks now, estimated max task amount is:" + maxAmountOfTask + " so the connection described by client socket:" +
                                        loadedSocket + " must be close");
                    }
                    // The rejected socket is closed directly; it never reaches the pool or a
                    // socket wrapper.
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(loadedSocket, true);
                } else {
                    //wrap accepted socket together with socket container
                    MisaRiaSocketWrapper loadedSocketWrapper = new MisaRiaSocketWrapper(loadedSocket, this.misaRiaSocketContainer);

                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                        misaRiaLogger.log(23,
                                LogMode.DEBUG, "server name:" + serverName + " current executing socket count is:" + currentThreadSize + ", defined maxThreadPoolSize is:" + entryPointThreadPoolSize);
                    }

                    // The returned future wrapper is discarded; the pool runs or queues the
                    // connection on its own.
                    serviceEntryPoint(loadedSocketWrapper);
                }

            } catch (SocketTimeoutException socketTimeoutException) {
                // An accept timeout only means no client connected. It is logged in DEBUG mode
                // regardless of logPeriodicOnDebug, and the loop re-checks isStarted.
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(24,
                            LogMode.DEBUG, "server name:" + serverName + " server socket timeout that means no client connection occurred during:" + soTimeout + " milliseconds");
                }
            } catch (Throwable th) {
                // While running, the error is logged and accepting continues. After stop, the
                // error is treated as the close command and the loop breaks.
                if (isStarted) {
                    misaRiaLogger.log(25,
                            LogMode.ERROR, "server name:" + serverName + " problem with microservice socket occurred:", th);
                } else {
                    misaRiaLogger.log(26,
                            LogMode.INFO, "server name:" + serverName + " server socket received close command");
                    break;
                }
            }
        }
        // Returns TRUE once the loop has ended, whichever way it ended.
        return Boolean.TRUE;
    }
}
