/*
 * Manages named fixed-size thread pools. addThreadPoolConfiguration records a size and a
 * completion wait for each name, start builds one executor per recorded name, and
 * getExecutorServiceByName hands those executors out. stop walks every pool, polling its active
 * thread count and pausing through a registered MisaRiaThreadWaiter until the count reaches zero
 * or the pool's wait time elapses, then forces shutdown. The two maps share pool names as keys,
 * and the isStarted flag makes start come before stop.
 */
package com.misaria.impl.manager.threadpool;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.manager.threadpool.configuration.MisaRiaThreadPoolConfiguration;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.threadpool.MisaRiaThreadPoolManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * default thread pool manager implementation
 */
public class MisaRiaThreadPoolManagerImpl implements MisaRiaThreadPoolManager {


    /**
     * Keyed by pool name, so a repeated name replaces the earlier entry; start reads the sizes
     * from it and stop reads the wait times.
     */
    private Map<String,MisaRiaThreadPoolConfiguration> misaRiaThreadPoolConfigurationMap;


    /**
     * Filled only by start and never cleared, so after stop it still holds the shut-down
     * executors.
     */
    private Map<String, ExecutorService> executorServiceMap;

    /**
     * Set inside finally blocks, so start marks the manager started even when no pools are
     * configured or pool creation throws.
     */
    private Boolean isStarted = false;

    private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;

    private MisaRiaLogger misaRiaLogger;

    public MisaRiaThreadPoolManagerImpl() {

        misaRiaThreadPoolConfigurationMap = new HashMap<>();
        executorServiceMap = new HashMap<>();
        misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
    }

    @Override
    public void addThreadPoolConfiguration(String threadPoolName, Integer size, Long waitingTimeForTasksCompletionInMillis) {

        // Only affects pools if called before start, which reads this map once.
        misaRiaThreadPoolConfigurationMap.put(threadPoolName,new MisaRiaThreadPoolConfiguration(size,waitingTimeForTasksCompletionInMillis));

    }

    @Override
    public void start() {

        try {


            if(this.isStarted)
                throw new IllegalStateException("MisaRiaThreadPoolManagerImpl is already started");

            if(this.misaRiaThreadPoolConfigurationMap.isEmpty()) {
               return;
            }

            for (Map.Entry<String, MisaRiaThreadPoolConfiguration> entry :
                    this.misaRiaThreadPoolConfigurationMap.entrySet()) {

                String threadPoolName = entry.getKey();

                MisaRiaThreadPoolConfiguration misaRiaThreadPoolConfiguration = entry.getValue();

                Integer threadPoolSize = misaRiaThreadPoolConfiguration.getSize();

                // Each pool gets exactly size threads; a null size fails on unboxing, and
                // Executors rejects a size below one.
                this.executorServiceMap.put(threadPoolName, Executors.newFixedThreadPool(threadPoolSize));

            }

        }finally {
            this.isStarted = true;
        }


    }

    @Override
    public void stop() {

        MisaRiaThreadWaiter _misaRiaThreadWaiter = null;

        try {

            if(!this.isStarted)
                throw new IllegalStateException("MisaRiaThreadPoolManagerImpl is not already started");

            if(this.executorServiceMap.isEmpty()) {
                return;
            }

            // One waiter serves every pool, and errors it reports go to the system logger at ERROR
            // level.
            _misaRiaThreadWaiter = new MisaRiaThreadWaiter(this,
                    1000L,
                    new MisaRiaThreadActivityLogger() {
                        @Override
                        public void logError(String message, Throwable th) {
                            MisaRiaThreadPoolManagerImpl.this.misaRiaLogger.log(1, LogMode.ERROR,message,th);
                        }
                    });

            // Registered for the whole shutdown and unregistered in the finally block, even when a
            // missing configuration throws.
            this.misaRiaThreadWaiterManager.registerThread(_misaRiaThreadWaiter);

            for (Map.Entry<String, ExecutorService> entry :
                    this.executorServiceMap.entrySet()) {

                String threadPoolName = entry.getKey();

                MisaRiaThreadPoolConfiguration misaRiaThreadPoolConfiguration = this.misaRiaThreadPoolConfigurationMap.get(threadPoolName);

                if(misaRiaThreadPoolConfiguration == null) {
                    throw new IllegalStateException("can not find configuration for thread pool:" + threadPoolName);
                }

                Long closingWaitTime = misaRiaThreadPoolConfiguration.getWaitingTimeForTasksCompletionInMillis();

                // The timeout is measured per pool from this point, so pools are drained one after
                // another; two pools with 3000 ms each can hold stop for about 6000 ms in total.
                long startTime = System.currentTimeMillis();

                ExecutorService executorService = entry.getValue();

                if(executorService == null)
                    continue;

                int activeThreads = 0;


                while (true) {

                    /**
                     * if we have waited more than the configured wait time while executing threads
                     */
                    if((System.currentTimeMillis() - startTime) >= closingWaitTime) {

                        // The DEBUG checks keep these messages from being built when the logger is
                        // in another mode.
                        if(this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                            this.misaRiaLogger.log(2, LogMode.DEBUG, "thread pool name:" + threadPoolName + " time out occurred during wait to finish " +
                                    "executing all active threads and now will be closed");
                        }
                        break;
                    }


                        // The cast holds for executors made by newFixedThreadPool; only threads
                        // currently running tasks are counted, so tasks still queued when the loop
                        // exits are dropped by shutdownNow.
                        activeThreads = ((ThreadPoolExecutor)executorService).getActiveCount();

                        if(activeThreads > 0) {

                            if(this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                                this.misaRiaLogger.log(23, LogMode.DEBUG, "thread pool name:" + threadPoolName + "threads counter is:" + activeThreads +
                                        " and now waits to finish all threads or wait on timeout for executing threads");
                            }

                            if(this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                                this.misaRiaLogger.log(24, LogMode.DEBUG, "wait");
                            }

                            /**
                             * wait before checking the active thread count again
                             */
                            _misaRiaThreadWaiter.waitThread();
                        } else {
                            if(this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                                this.misaRiaLogger.log(22, LogMode.DEBUG, "thread pool name:" + threadPoolName + " threads counter is:" + activeThreads +
                                        " and now this thread pool will be closed");
                            }
                            break;
                        }
                }

                if(!executorService.isShutdown()) {
                    // shutdownNow interrupts running tasks and returns the queued tasks that never
                    // started, which are discarded here.
                    executorService.shutdownNow();
                }

            }

        }finally {
            // Cleared even on the early return or an exception, so another stop needs a new start
            // first.
            this.isStarted = false;

            if(_misaRiaThreadWaiter != null)
                this.misaRiaThreadWaiterManager.unregisterThread(_misaRiaThreadWaiter);

        }


    }

    @Override
    public ExecutorService getExecutorServiceByName(String name) {

        // Before start, or for a name that was never configured, there is no entry and this
        // throws; after stop it still returns the shut-down executor.
        if(!executorServiceMap.containsKey(name))
            throw new IllegalArgumentException("can not find thread pool by name:" + name);

        return this.executorServiceMap.get(name);

    }
}
