/*
 * Runs a blocking TCP server whose settings are collected through setters. start() builds a socket
 * container and a future container, each with its own lifetime-control thread, binds a
 * ServerSocket and asks the connection strategy factory for a ServiceStrategy. That strategy is
 * then submitted to a single-thread executor, which runs the listen loop. beginStop and
 * beginStopForce share one shutdown path that stops the strategy, closes the listening socket,
 * waits for open sockets and running tasks, and shuts the executor down. commitStop then closes
 * leftover sockets and cancels tasks still running, and the bind, pool and timeout settings are
 * read only when start() runs.
 */
package com.misaria.impl.server.jnative.defaults;

import com.misaria.impl.server.util.mainloop.factory.MisaRiaConnectionStrategyCallableFactory;
import com.misaria.impl.server.util.mainloop.factory.impl.MisaRiaAddingConnectionServiceStrategyFactoryImpl;
import com.misaria.impl.server.util.mainloop.strategy.ServiceStrategy;
import com.misaria.impl.util.container.future.MisaRiaFutureContainer;
import com.misaria.impl.util.container.socket.MisaRiaSocketContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.listener.threadpool.MisaRiaThreadPoolListener;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.server.exception.MisaRiaServerException;
import com.misaria.interfaces.server.jnative.MisaRiaNativeServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MisaRiaDefaultNativeServerImpl implements MisaRiaNativeServer {

    /**
     * Listening socket created in start(); it stays null until the first start and is closed by
     * the shared stop path.
     */
    private ServerSocket serverSocket;

    /**
     * When inetAddress is set it wins over socketAddress; when both are null the server binds by
     * port alone.
     */
    private SocketAddress socketAddress;
    private InetAddress inetAddress;
    /**
     * After start() this holds the port actually bound, so a socketAddress with port 0 still
     * leaves a real port here.
     */
    private int port = 0;
    private int backlog = 0;
    /**
     * Milliseconds (480000 is 8 minutes), applied as SO_TIMEOUT on the listening socket and also
     * passed to the strategy; a value of 0 or less leaves the socket default.
     */
    private int readTimeout = 480000;

    private int receiveBufferSize = 0;
    private boolean isReuseAddress = false;
    /**
     * Wait in milliseconds used by beginStop; a value of 0 or less is replaced by 60000 when
     * beginStop runs.
     */
    private int waitToShutdownThreadsOnStop = 60000;
    /**
     * The future container's control thread gets this value and the socket container's gets 5000
     * more, so 600000 yields 605000.
     */
    private int threadExecutingTimeOut = 600000;
    private String name = "default server";
    private boolean destroyThreadOnTimeout = false;

    private ExecutorService mainListenServerSocketLoopExecutorService;
    private int threadPoolSize;
    /**
     * Used when threadPoolSize is 0 or less; the socket container is then sized 512 + 50 = 562.
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = 512;
    private boolean logPeriodicOnDebug = true;

    protected MisaRiaEntryPoint misaRiaEntryPoint;
    private MisaRiaLogger misaRiaLogger;

    private MisaRiaConnectionStrategyCallableFactory misaRiaConnectionStrategyCallableFactory;
    private ServiceStrategy serviceStrategy;
    private List<MisaRiaThreadPoolListener> misaRiaThreadPoolListenerList = new LinkedList<>();
    private ClassLoader classLoader;
    /**
     * Volatile so that a stop made from another thread is seen by a later start(); it only guards
     * against a repeated start and is cleared by the stop path.
     */
    private volatile boolean isStarted = false;
    private MisaRiaSocketContainer misaRiaSocketContainer;
    private MisaRiaFutureContainer misaRiaFutureContainer;
    private boolean isWaitForFinishExecuteAllRequests = true;

    /**
     * Captures the constructing thread's context class loader, which is later handed to the
     * strategy unless setCurrentThreadClassLoader replaces it first.
     */
    public MisaRiaDefaultNativeServerImpl(String name, boolean logPeriodicOnDebug) {
        this.classLoader = Thread.currentThread().getContextClassLoader();
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.misaRiaConnectionStrategyCallableFactory = new MisaRiaAddingConnectionServiceStrategyFactoryImpl();
        this.name = name;
        this.logPeriodicOnDebug = logPeriodicOnDebug;
    }

    public MisaRiaDefaultNativeServerImpl(String name) {
        this(name, true);
    }

    public MisaRiaDefaultNativeServerImpl() {
        this("default server named by MisaRia Next Server");
    }

    /**
     * A second call while started returns at once. Any Throwable is wrapped in
     * MisaRiaServerException, and the finally block runs a forced stop, so a partly built server
     * is torn down and isStarted goes back to false.
     */
    public void start() throws MisaRiaServerException {
        boolean isError = false;
        if (this.isStarted) {
            return;
        }
        try {
            if (this.threadPoolSize <= 0) {
                this.threadPoolSize = DEFAULT_THREAD_POOL_SIZE;
                this.misaRiaLogger.log(3, LogMode.INFO, "server name:" + this.name + " thread pool size is lower than zero" +
                        " and will be set to default value:" + this.threadPoolSize);
            }
            this.misaRiaLogger.log(32, LogMode.INFO, "server name:" + this.name + " thread pool size is:" + this.threadPoolSize);
            // Socket container capacity is the pool size plus 50; for example, 100 threads give
            // 150 slots.
            this.misaRiaSocketContainer = new MisaRiaSocketContainer(this.name, this.threadPoolSize + 50,
                    isWaitForFinishExecuteAllRequests, this.logPeriodicOnDebug);
            this.misaRiaSocketContainer.startSocketTimeLifeControlThread(this.threadExecutingTimeOut + 5000);
            this.misaRiaFutureContainer = new MisaRiaFutureContainer(this.name);
            this.misaRiaFutureContainer.startThreadTimeLifeControlThread(this.threadExecutingTimeOut);
            this.mainListenServerSocketLoopExecutorService = Executors.newSingleThreadExecutor();
            // With an InetAddress both port and backlog must be positive; otherwise the server
            // throws before any socket is created.
            if (this.inetAddress != null) {
                if (this.port <= 0) {
                    throw new MisaRiaServerException("server name:" + this.name + " port must be greater than 0");
                }
                if (this.backlog <= 0) {
                    throw new MisaRiaServerException("server name:" + this.name + " if InetAddress object is set than backlog must be greater than 0");
                }
                this.serverSocket = new ServerSocket(this.port, this.backlog, this.inetAddress);
            } else if (this.socketAddress != null) {
                // The socket is created unbound and then bound, with the explicit backlog only
                // when backlog is positive.
                this.serverSocket = new ServerSocket();
                if (this.backlog > 0) {
                    this.serverSocket.bind(this.socketAddress, this.backlog);
                } else {
                    this.serverSocket.bind(this.socketAddress);
                }
            } else {
                // Fallback path: port alone, which ServerSocket binds on the wildcard address with
                // its default backlog.
                if (this.port <= 0) {
                    throw new MisaRiaServerException("server name:" + this.name + " if InetAddress and SocketAddress are null, port must be greater than 0 to correctly start server");
                }
                this.serverSocket = new ServerSocket(this.port);

            }
            // Options are applied only when set, so zero or false keeps the platform defaults.
            if (this.readTimeout > 0) {
                this.serverSocket.setSoTimeout(this.readTimeout);
            }
            if (this.receiveBufferSize > 0) {
                this.serverSocket.setReceiveBufferSize(this.receiveBufferSize);
            }
            if (this.isReuseAddress) {
                this.serverSocket.setReuseAddress(this.isReuseAddress);
            }
            // Marked started before the strategy is built; if a later step throws, the forced stop
            // in finally clears the flag again.
            this.isStarted = true;
            this.misaRiaLogger.log(33, LogMode.INFO, "server name:" + this.name + " socket established:" + this.serverSocket);
            // Overwrites the configured port with the bound one, so an error message from before
            // this line shows the configured value.
            this.port = this.serverSocket.getLocalPort();
            this.misaRiaLogger.log(34, LogMode.INFO, "received buffer size: " + serverSocket.getReceiveBufferSize());
            // Every collaborator built above goes to the factory, so replacing the factory must
            // happen before start().
            this.serviceStrategy = this.misaRiaConnectionStrategyCallableFactory.getConnectionStrategyCallable(this.destroyThreadOnTimeout,
                    this.serverSocket, this.misaRiaSocketContainer, this.misaRiaFutureContainer, this.misaRiaEntryPoint, this.threadPoolSize,
                    this.name, this.misaRiaLogger, this.classLoader, this.readTimeout, this.logPeriodicOnDebug);
            // submit returns at once; the accept loop runs on the executor thread, so start()
            // returning does not prove that a connection was accepted.
            startListenLoop(this.serviceStrategy);
            this.misaRiaLogger.log(35, LogMode.INFO, "server name:" + this.name + " start listen correctly");
        } catch (Throwable th) {
            isError = true;
            throw new MisaRiaServerException("an unexpected error occurred during starting server:" + this.name + " on port:"
                    + this.port + " caused by:", th);
        } finally {
            if (isError) {
                beginStopForce();
            }
        }
    }

    /**
     * Delegates to the strategy, which is null until start() has built it, so calling this earlier
     * throws NullPointerException.
     */
    public long getActiveThreads() {
        return this.serviceStrategy.getActiveThreads();
    }

    public long getMaxAvailableThreads() {
        return this.serviceStrategy.getMaxAvailableThreads();
    }

    /**
     * Guards against a null executor before the strategy is submitted.
     */
    private void startListenLoop(ServiceStrategy serviceStrategy) throws Exception {
        if (this.mainListenServerSocketLoopExecutorService == null) {
            throw new MisaRiaServerException("server name:" + this.name + " main listen pool is null information MisaRiaDefaultBaseServerImpl all wrapper");
        }
        this.mainListenServerSocketLoopExecutorService.submit(serviceStrategy);
    }

    /**
     * Same shutdown path as beginStop, but each container wait is capped at 2000 ms; start() also
     * uses it to roll back after a failure.
     */
    public void beginStopForce() throws MisaRiaServerException {
        this.misaRiaLogger.log(7, LogMode.INFO, "server name:" + this.name + " stop force begin");
        stopListenMainSocketAndWaitForExecuteAllRequestsOnGivenTime(2000);
        this.misaRiaLogger.log(72, LogMode.INFO, "server name:" + this.name + " stop force finished");
    }

    /**
     * The reset to 60000 is stored in the field, so the getter reports 60000 afterwards.
     */
    public void beginStop() throws MisaRiaServerException {
        this.misaRiaLogger.log(8, LogMode.INFO, "server name:" + this.name + " stop begin");
        if (this.waitToShutdownThreadsOnStop <= 0) {
            this.waitToShutdownThreadsOnStop = 60000;
        }
        stopListenMainSocketAndWaitForExecuteAllRequestsOnGivenTime(this.waitToShutdownThreadsOnStop);
        this.misaRiaLogger.log(82, LogMode.INFO, "server name:" + this.name + " stop finished");
    }

    /**
     * Meant to follow a stop. It closes sockets and cancels tasks that outlived the wait, and the
     * null checks let it run even when start() never built the containers.
     */
    public void commitStop() throws MisaRiaServerException {
        this.misaRiaLogger.log(9, LogMode.INFO, "server name:" + this.name + " commit stop begin");
        if (this.misaRiaSocketContainer != null) {
            this.misaRiaSocketContainer.closeAllSocketWithIOStreams();
        }
        if (this.misaRiaFutureContainer != null) {
            this.misaRiaFutureContainer.cancelAllActiveThreads();
        }
        this.misaRiaLogger.log(92, LogMode.INFO, "server name:" + this.name + " commit stop finished");
    }

    /**
     * Order matters here. Stopping the strategy first keeps it from taking new work, and closing
     * the server socket unblocks a pending accept. Then the control threads stop, each container
     * is given the wait time, and shutdownNow interrupts the listen thread.
     */
    private void stopListenMainSocketAndWaitForExecuteAllRequestsOnGivenTime(int waitToShutdownThreadsOnStop) {
        if (this.serviceStrategy != null) {
            this.serviceStrategy.stop();
        }
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        } catch (Throwable e) {
            this.misaRiaLogger.log(10, LogMode.ERROR, "server name:" + this.name + " an error occurred during closing server socket in selfStop procedure, caused by:", e);
        }
        if (this.misaRiaSocketContainer != null) {
            this.misaRiaSocketContainer.stopSocketTimeLifeControlThread();
            this.misaRiaSocketContainer.waitForCloseAllSocket(waitToShutdownThreadsOnStop);
        }
        if (this.misaRiaFutureContainer != null) {
            this.misaRiaFutureContainer.stopThreadTimeLifeControlThread();
            this.misaRiaFutureContainer.waitForFinishAllThreads(waitToShutdownThreadsOnStop);
        }
        if (this.mainListenServerSocketLoopExecutorService != null) {
            this.mainListenServerSocketLoopExecutorService.shutdownNow();
        }
        // Cleared here so that the same instance can be started again.
        this.isStarted = false;
        this.misaRiaLogger.log(102, LogMode.INFO, "server name:" + this.name + " stopListenMainSocketAndWaitForExecuteAllRequestsOnGivenTime finished");
    }

    public boolean isWaitForFinishExecuteAllRequests() {
        return this.isWaitForFinishExecuteAllRequests;
    }

    public void setWaitForFinishExecuteAllRequests(boolean isWaitForFinishExecuteAllRequests) {
        this.isWaitForFinishExecuteAllRequests = isWaitForFinishExecuteAllRequests;
    }

    public int getWaitToShutdownThreadsOnStop() {
        return this.waitToShutdownThreadsOnStop;
    }

    public void setWaitToShutdownThreadsOnStop(int waitToShutdownThreadsOnStop) {
        this.waitToShutdownThreadsOnStop = waitToShutdownThreadsOnStop;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    /**
     * Stored in readTimeout; start() applies it as SO_TIMEOUT on the listening socket and passes
     * it to the strategy.
     */
    public void setReadTimeout(int soTimeout) {
        this.readTimeout = soTimeout;
    }

    public int getReadTimeout() {
        return this.readTimeout;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public void setReuseAddress(boolean reuseAddress) {
        this.isReuseAddress = reuseAddress;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public void addThreadPoolListener(MisaRiaThreadPoolListener listenerMisaRiaServer) {
        this.misaRiaThreadPoolListenerList.add(listenerMisaRiaServer);
    }

    /**
     * Replaces the whole list, including listeners added earlier through addThreadPoolListener.
     */
    public void setMisaRiaThreadPoolListenerList(List<MisaRiaThreadPoolListener> misaRiaThreadPoolListenerList) {
        this.misaRiaThreadPoolListenerList = misaRiaThreadPoolListenerList;
    }

    public void setMisaRiaConnectionStrategyCallableFactory(MisaRiaConnectionStrategyCallableFactory misaRiaConnectionStrategyCallableFactory) {
        this.misaRiaConnectionStrategyCallableFactory = misaRiaConnectionStrategyCallableFactory;
    }

    /**
     * When inetAddress is set or both addresses are null, start() requires this to be positive.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Passed to the strategy in start() without a null check.
     */
    public void setMisaRiaEntryPoint(MisaRiaEntryPoint misaRiaEntryPoint) {
        this.misaRiaEntryPoint = misaRiaEntryPoint;
    }

    public void setCurrentThreadClassLoader(ClassLoader currentClassLoader) {
        this.classLoader = currentClassLoader;
    }

    /**
     * A non-null value here makes socketAddress ignored and requires both port and backlog to be
     * positive.
     */
    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public InetAddress getInetAddress() {
        return this.inetAddress;
    }

    public void setSocketAddress(SocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    public SocketAddress getSocketAddress() {
        return this.socketAddress;
    }

    public void setThreadExecutingTimeOut(int threadExecutingTimeOut) {
        this.threadExecutingTimeOut = threadExecutingTimeOut;
    }

    public boolean isDestroyThreadOnTimeout() {
        return this.destroyThreadOnTimeout;
    }

    public void setDestroyThreadOnTimeout(boolean destroyThreadOnTimeout) {
        this.destroyThreadOnTimeout = destroyThreadOnTimeout;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        // Shows serviceStrategy as null before the first start; address fields and containers are
        // not included.
        return "MisaRiaDefaultBaseServerImpl{" +
                "port=" + port +
                ", backlog=" + backlog +
                ", readTimeout=" + readTimeout +
                ", receiveBufferSize=" + receiveBufferSize +
                ", isReuseAddress=" + isReuseAddress +
                ", waitToShutdownThreadsOnStop=" + waitToShutdownThreadsOnStop +
                ", threadExecutingTimeOut=" + threadExecutingTimeOut +
                ", name='" + name + '\'' +
                ", destroyThreadOnTimeout=" + destroyThreadOnTimeout +
                ", threadPoolSize=" + threadPoolSize +
                ", logPeriodicOnDebug=" + logPeriodicOnDebug +
                ", serviceStrategy=" + serviceStrategy +
                ", isStarted=" + isStarted +
                ", isWaitForFinishExecuteAllRequests=" + isWaitForFinishExecuteAllRequests +
                '}';
    }
}
