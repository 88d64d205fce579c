/*
 * Base for the accept-loop strategies. It owns a ThreadPoolExecutor that runs the server's entry
 * point once for each client socket, and a counter of tasks that are currently inside that entry
 * point. The constructor checks the pool size and builds the executor. A subclass's call() loop
 * then hands each accepted socket to serviceEntryPoint, which wraps it in a MisaRiaFutureWrapper,
 * submits a ThreadCallable and returns the wrapper. Each ThreadCallable raises the shared counter
 * while doEntry runs, so getActiveThreads reports connections being served rather than pool
 * threads. stop() shuts the executor down and clears the volatile isStarted flag that the subclass
 * loops poll between accepts.
 */
package com.misaria.impl.server.jnative.defaults.strategy.service.base;

import com.misaria.impl.server.jnative.defaults.strategy.service.ServiceStrategy;
import com.misaria.impl.util.loop.MisaRiaLoopManager;
import com.misaria.impl.util.wrapper.future.MisaRiaFutureWrapper;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.server.exception.MisaRiaServerException;

import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * base abstract service strategy
 */
public abstract class MisaRiaBaseAbstractServiceStrategy implements ServiceStrategy {

    /**
     * Entry point whose doEntry is run on a pool thread for each socket passed to
     * serviceEntryPoint.
     */
    protected MisaRiaEntryPoint misaRiaEntryPoint;
    /**
     * Configured upper bound of the executor; subclasses also read it for logging and, in the
     * closing strategy, to derive their connection limit.
     */
    protected int entryPointThreadPoolSize;
    protected MisaRiaLogger misaRiaLogger;
    /**
     * Installed as the context class loader of the pool thread at the start of each task, before
     * doEntry runs.
     */
    protected ClassLoader classLoader;
    /**
     * Every assignment in this class creates a ThreadPoolExecutor, which is why methods here cast
     * it to that type without checking.
     */
    protected ExecutorService entryPointExecutorService;
    protected String serverName;
    /**
     * Volatile so that a stop() call on another thread is seen by the subclass accept loops
     * without further locking.
     */
    protected volatile boolean isStarted = false;
    /**
     * Gates the per-connection pool statistics and connection messages; they are written only when
     * this is true and the logger is also in DEBUG mode.
     */
    protected boolean logPeriodicOnDebug = false;
    /**
     * Counts ThreadCallable tasks that are between their increment and decrement, i.e. inside
     * doEntry; tasks still waiting in the queue are not counted.
     */
    private AtomicInteger mainActiveThreadsCounter;
    /**
     * Cap on the initial core pool size; larger configured sizes start with 76 core threads and
     * keep the configured value as the maximum.
     */
    private int START_CORE_POOL_SIZE = 76;
    private int ADDED_VALUE_CORE_POOL_SIZE = 16;

    private String adaptiveFunctionId;

    /**
     * @param misaRiaEntryPoint            misaRia entry point associated with server
     * @param entryPointThreadPoolSize    thread pool size associated with server
     * @param misaRiaLogger                associated logger
     * @param classLoader                 associated class loader
     * @param serverName                  server name associated with server
     * @param logPeriodicOnDebug          based on this value debug log mechanism will log or not
     */
    protected MisaRiaBaseAbstractServiceStrategy(MisaRiaEntryPoint misaRiaEntryPoint,
                                                int entryPointThreadPoolSize,
                                                MisaRiaLogger misaRiaLogger,
                                                ClassLoader classLoader,
                                                String serverName,
                                                boolean logPeriodicOnDebug) {
        this.misaRiaEntryPoint = misaRiaEntryPoint;
        this.entryPointThreadPoolSize = entryPointThreadPoolSize;
        this.misaRiaLogger = misaRiaLogger;
        this.classLoader = classLoader;
        this.serverName = serverName;
        this.mainActiveThreadsCounter = new AtomicInteger(0);

        // Negative sizes are rejected before any executor is built, so a failed construction never
        // yields a started strategy.
        if (entryPointThreadPoolSize < 0) {
            throw new IllegalArgumentException("thread pool size for server:" + serverName + " must be greater than 0");
        }

        // Only the local parameter is raised to one; ThreadPoolExecutor rejects a maximum pool
        // size of zero, so the executor below needs at least one.
        if (entryPointThreadPoolSize == 0) {
            entryPointThreadPoolSize = 1;
        }

        int currentCorePoolSize;

        //decrease core pool size for adaptive strategy
        if (entryPointThreadPoolSize < START_CORE_POOL_SIZE) {
            currentCorePoolSize = entryPointThreadPoolSize;
        } else {
            currentCorePoolSize = START_CORE_POOL_SIZE;
        }

        // Uses a keep-alive of 0 ms and an unbounded LinkedBlockingQueue. Submissions are not
        // rejected for lack of room; once all core threads are busy, new tasks wait in the queue.
        entryPointExecutorService = new ThreadPoolExecutor(currentCorePoolSize,
                entryPointThreadPoolSize, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue());

        // Set after the executor exists; the subclass call() loops run only while this stays true.
        this.isStarted = true;
        this.logPeriodicOnDebug = logPeriodicOnDebug;
    }

    /**
     * involves entry point inside server
     *
     * @param socket socket indicated client connection
     * @return future wrapper
     * @throws Exception throws exception
     */
    protected MisaRiaFutureWrapper serviceEntryPoint(Socket socket) throws Exception {
        // Raises MisaRiaServerException, naming the server, instead of failing later with a
        // NullPointerException on submit.
        if (entryPointExecutorService == null) {
            throw new MisaRiaServerException("server name:" + serverName + " main thread pool for entry point is null");
        }

        // Statistics are logged on each call only in DEBUG mode with logPeriodicOnDebug set. The
        // active count comes from the task counter; the other figures come from the executor
        // itself.
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) entryPointExecutorService;
            misaRiaLogger.debug("server name:" + serverName + " active count:" + this.getActiveThreads());
            misaRiaLogger.debug("server name:" + serverName + " completed task count:" + threadPoolExecutor.getCompletedTaskCount());
            misaRiaLogger.debug("server name:" + serverName + " core pool size:" + threadPoolExecutor.getCorePoolSize());
            misaRiaLogger.debug("server name:" + serverName + " largest pool size:" + threadPoolExecutor.getLargestPoolSize());
            misaRiaLogger.debug("server name:" + serverName + " maximum pool size:" + threadPoolExecutor.getMaximumPoolSize());
            misaRiaLogger.debug("server name:" + serverName + " pool size:" + threadPoolExecutor.getPoolSize());
            misaRiaLogger.debug("server name:" + serverName + " task count:" + threadPoolExecutor.getTaskCount());
            BlockingQueue blockingQueue = threadPoolExecutor.getQueue();
            if (blockingQueue != null) {
                misaRiaLogger.debug("server name:" + serverName + " queue length:" + blockingQueue.size());
            }
        }

        // The wrapper is created before submission so the task can record its running thread in
        // it.
        MisaRiaFutureWrapper misaRiaFutureWrapper = new MisaRiaFutureWrapper(socket);
        ThreadCallable threadCallable = new ThreadCallable(this.misaRiaEntryPoint, socket, this.classLoader, misaRiaFutureWrapper);
        // submit returns at once; the Boolean result, or any exception thrown from doEntry, is
        // delivered through this Future.
        Future future = entryPointExecutorService.submit(threadCallable);
        misaRiaFutureWrapper.setFuture(future);

        return misaRiaFutureWrapper;
    }

    /**
     * amount of active threads in service strategy
     *
     * @return amount of active threads in service strategy
     */
    @Override
    public int getActiveThreads() {
        // Reads the counter kept by ThreadCallable rather than ThreadPoolExecutor.getActiveCount,
        // so it reports tasks currently inside doEntry.
        return this.mainActiveThreadsCounter.get();
    }

    /**
     * @return amount of max available threads in service strategy
     */
    @Override
    public int getMaxAvailableThreads() {
        // Reports the executor's maximum pool size: the configured size, or 1 when 0 was passed.
        return ((ThreadPoolExecutor) this.entryPointExecutorService).getMaximumPoolSize();
    }

    /**
     * stops current strategy
     */
    @Override
    public void stop() {
        // shutdownNow interrupts running tasks and drops queued ones. The isShutdown check avoids
        // a second shutdown. Each step has its own try block, so either step still runs if the
        // other throws, and isStarted is cleared in every case.
        try {
            if (this.entryPointExecutorService != null && !this.entryPointExecutorService.isShutdown()) {
                this.entryPointExecutorService.shutdownNow();
            }
        } catch (Throwable th) {
            misaRiaLogger.log(5, LogMode.ERROR, "an error occurred during stopping thread pool caused by:", th);
        }

        try {
            MisaRiaLoopManager misaRiaLoopManager = MisaRiaLoopManager.getInstance();
            // Asks the shared loop manager to stop the function registered under
            // adaptiveFunctionId.
            misaRiaLoopManager.stopFunction(this.adaptiveFunctionId);
        } catch (Throwable th) {
            misaRiaLogger.log(5, LogMode.ERROR, "an error occurred during stopping thread pool caused by:", th);
        }

        // Subclass loops see this at their next check; a loop blocked in accept stays there until
        // accept returns or throws.
        this.isStarted = false;
    }

    /**
     * Per-connection task; it is an inner class so it can update the enclosing counter and pass
     * serverName to doEntry.
     */
    class ThreadCallable implements Callable {
        private Socket socket;
        private MisaRiaEntryPoint misaRiaEntryPoint;
        private ClassLoader classLoader;
        private MisaRiaFutureWrapper misaRiaFutureWrapper;

        public ThreadCallable(MisaRiaEntryPoint misaRiaEntryPoint,
                              Socket socket,
                              ClassLoader classLoader,
                              MisaRiaFutureWrapper misaRiaFutureWrapper) {
            this.misaRiaEntryPoint = misaRiaEntryPoint;
            this.socket = socket;
            this.classLoader = classLoader;
            this.misaRiaFutureWrapper = misaRiaFutureWrapper;
        }

        @Override
        public Boolean call() throws Exception {
            // Incremented before the try block so the decrement in finally always balances it,
            // even when doEntry throws.
            mainActiveThreadsCounter.incrementAndGet();

            try {
                // Lets the owner of the wrapper reach the thread serving this socket while doEntry
                // runs. It is reset to null once doEntry finishes, normally or by an exception.
                misaRiaFutureWrapper.setThread(Thread.currentThread());

                // Each task sets the pool thread's context class loader so that doEntry resolves
                // classes through the server's loader.
                Thread.currentThread().setContextClassLoader(classLoader);
                misaRiaEntryPoint.doEntry(socket, serverName);
            } finally {
                misaRiaFutureWrapper.setThread(null);

                mainActiveThreadsCounter.decrementAndGet();
            }

            // Reached only when doEntry returns normally; an exception propagates to the Future
            // after the finally block has run.
            return Boolean.TRUE;
        }
    }

    private void runAdaptiveThreadPool() {
        try {
            MisaRiaLoopManager misaRiaLoopManager = MisaRiaLoopManager.getInstance();
            this.adaptiveFunctionId = misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {

                @Override
                public void call() {
                    try {
                        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) entryPointExecutorService;

                        int activeThreads = getActiveThreads();
                        int currentCorePoolSize = threadPoolExecutor.getCorePoolSize();

                        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                            misaRiaLogger.debug("server name:" + serverName + ", current core pool size:" +
                                    currentCorePoolSize + ", active threads:" + activeThreads);
                        }

                        //need increase core thread pool size and next repeat this check
                        if (activeThreads > currentCorePoolSize &&
                                (currentCorePoolSize + ADDED_VALUE_CORE_POOL_SIZE < entryPointThreadPoolSize)) {

                            currentCorePoolSize += ADDED_VALUE_CORE_POOL_SIZE;
                            changeThreadPool(currentCorePoolSize);

                            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                                misaRiaLogger.debug("server name:" + serverName + ", increase thread pool to size (core pool)" +
                                        currentCorePoolSize + " an max pool size:" + entryPointThreadPoolSize);
                            }
                        }

                        //need decrease core thread pool size in the next turn and will be checked again
                        if (currentCorePoolSize > START_CORE_POOL_SIZE && activeThreads < currentCorePoolSize &&
                                (currentCorePoolSize - ADDED_VALUE_CORE_POOL_SIZE >= START_CORE_POOL_SIZE)) {

                            currentCorePoolSize -= ADDED_VALUE_CORE_POOL_SIZE;
                            changeThreadPool(currentCorePoolSize);

                            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) && logPeriodicOnDebug) {
                                misaRiaLogger.debug("server name:" + serverName + ", decrease thread pool to size (core pool)" +
                                        currentCorePoolSize + " an max pool size:" + entryPointThreadPoolSize);
                            }
                        }

                    } catch (Throwable th) {
                        misaRiaLogger.log(6, LogMode.ERROR, "an error occurred during controlling thread pool caused by:", th);
                    }
                }
            }, 5000, this.misaRiaLogger);
        } catch(Throwable th) {
            this.misaRiaLogger.log(62, LogMode.ERROR, "can not starts adaptive thread pool function caused by:", th);
        }
    }

    private void changeThreadPool(int currentCorePoolSize) {
        try {
            ExecutorService oldEntryPointExecutorService = this.entryPointExecutorService;
            ExecutorService newEntryPointExecutorService = new ThreadPoolExecutor(currentCorePoolSize,
                    entryPointThreadPoolSize, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue());

            this.entryPointExecutorService = newEntryPointExecutorService;

            if (oldEntryPointExecutorService != null && !oldEntryPointExecutorService.isShutdown()) {
                oldEntryPointExecutorService.shutdown();
                oldEntryPointExecutorService.awaitTermination(Integer.MAX_VALUE, TimeUnit.MILLISECONDS);
            }
        } catch (Throwable th) {
            this.misaRiaLogger.log(7, LogMode.ERROR, "an error occurred during changing thread pool caused by:", th);
        }
    }

}
