/*
 * Shared base for main-loop strategies that hand each accepted socket to a fixed-size thread pool.
 * The constructor creates the pool and sets isStarted. serviceEntryPoint submits one
 * ThreadCallable per socket and returns a MisaRiaFutureWrapper that holds the socket, the task's
 * Future and, once the task runs, its worker thread. stop only clears isStarted and leaves the
 * pool running.
 */
package com.misaria.impl.server.util.mainloop.strategy.base;

import com.misaria.impl.server.util.mainloop.strategy.ServiceStrategy;
import com.misaria.impl.util.wrapper.future.MisaRiaFutureWrapper;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.server.exception.MisaRiaServerException;

import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

public abstract class MisaRiaBaseAbstractServiceStrategy implements ServiceStrategy {
    protected MisaRiaEntryPoint misaRiaEntryPoint;
    protected int entryPointThreadPoolSize;
    protected MisaRiaLogger misaRiaLogger;
    protected ClassLoader classLoader;
    protected ExecutorService entryPointExecutorService;
    protected String serverName;
    /**
     * volatile so that a stop made on another thread is seen by readers of the flag.
     */
    protected volatile boolean isStarted =false;
    protected boolean logPeriodicOnDebug=false;

    protected MisaRiaBaseAbstractServiceStrategy(MisaRiaEntryPoint misaRiaEntryPoint, int entryPointThreadPoolSize, MisaRiaLogger misaRiaLogger, ClassLoader classLoader, String serverName,boolean logPeriodicOnDebug) {
        this.misaRiaEntryPoint =misaRiaEntryPoint;
        this.entryPointThreadPoolSize =entryPointThreadPoolSize;
        this.misaRiaLogger =misaRiaLogger;
        this.classLoader=classLoader;
        this.serverName=serverName;
        // Executors.newFixedThreadPool throws IllegalArgumentException when the size is zero or
        // negative, so such a size fails during construction.
        this.entryPointExecutorService = Executors.newFixedThreadPool(entryPointThreadPoolSize);
        this.isStarted =true;
        this.logPeriodicOnDebug=logPeriodicOnDebug;

    }

    protected MisaRiaFutureWrapper serviceEntryPoint(Socket socket) throws Exception {
        if (entryPointExecutorService == null) {
            throw new MisaRiaServerException( "server name:" + serverName + " main thread pool for entry point is null information MisaRiaDefaultBaseServerImpl all wrapper");
        }

        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor; a
        // subclass that puts another executor type in this field would fail here and in the
        // thread-count getters.
        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) entryPointExecutorService;
        // Pool statistics are logged once per submitted socket, and only when the logger is in
        // DEBUG mode and logPeriodicOnDebug was true at construction.
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
            misaRiaLogger.debug("server name:" + serverName + " active count:" + threadPoolExecutor.getActiveCount());
            misaRiaLogger.debug("server name:" + serverName + " completed task count:" + threadPoolExecutor.getCompletedTaskCount());
            misaRiaLogger.debug("server name:" + serverName + " core pool size:" + threadPoolExecutor.getCorePoolSize());
            misaRiaLogger.debug("server name:" + serverName + " largest pool size:" + threadPoolExecutor.getLargestPoolSize());
            misaRiaLogger.debug("server name:" + serverName + " maximum pool size:" + threadPoolExecutor.getMaximumPoolSize());
            misaRiaLogger.debug("server name:" + serverName + " pool size:" + threadPoolExecutor.getPoolSize());
            misaRiaLogger.debug("server name:" + serverName + " task count:" + threadPoolExecutor.getTaskCount());
        }
        MisaRiaFutureWrapper misaRiaFutureWrapper=new MisaRiaFutureWrapper(socket);
        ThreadCallable threadCallable = new ThreadCallable(misaRiaEntryPoint, socket, classLoader, misaRiaFutureWrapper);
        Future future =entryPointExecutorService.submit(threadCallable);
        // The Future is set after submit, so the task may already be running, and may have set its
        // thread on the wrapper, before the wrapper holds the Future.
        misaRiaFutureWrapper.setFuture(future);
        return misaRiaFutureWrapper;
    }

    @Override
    public int getActiveThreads() {
        return ((ThreadPoolExecutor) entryPointExecutorService).getActiveCount();
    }

    @Override
    public int getMaxAvailableThreads() {
        // For a fixed pool this equals entryPointThreadPoolSize; a pool built with size 10 reports
        // 10.
        return  ((ThreadPoolExecutor) entryPointExecutorService).getMaximumPoolSize();
    }

    @Override
    public void stop() {
        isStarted = false;
    }
    class ThreadCallable implements Callable {
        private Socket socket;
        private MisaRiaEntryPoint misaRiaEntryPoint;
        private ClassLoader classLoader;
        private MisaRiaFutureWrapper misaRiaFutureWrapper;
        public ThreadCallable(MisaRiaEntryPoint misaRiaEntryPoint , Socket socket, ClassLoader classLoader, MisaRiaFutureWrapper misaRiaFutureWrapper) {
            this.misaRiaEntryPoint = misaRiaEntryPoint;
            this.socket = socket;
            this.classLoader = classLoader;
            this.misaRiaFutureWrapper=misaRiaFutureWrapper;
        }

        @Override
        public Boolean call() throws Exception {
            // Recorded first so that the wrapper holds the worker thread before doEntry starts.
            misaRiaFutureWrapper.setThread(Thread.currentThread());
            // Pool threads are reused, so the loader is set again for each task instead of once
            // per thread.
            Thread.currentThread().setContextClassLoader(classLoader);
            misaRiaEntryPoint.doEntry(socket);
            // Reached only when doEntry returns; an exception from doEntry is held by the Future,
            // and get rethrows it as an ExecutionException.
            return true;
        }

    }
}
