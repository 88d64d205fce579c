/*
 * Call addThreadPoolConfiguration for each pool before start. getExecutorServiceByName looks pools
 * up by the same name, and the millisecond wait given there is what stop allows each pool.
 */
package com.misaria.interfaces.manager.threadpool;

import java.util.concurrent.ExecutorService;

/**
 * Named fixed-size thread pools: configured first, built on start, and on stop given the
 * configured time to finish their running tasks before they are shut down.
 */
public interface MisaRiaThreadPoolManager {

    void addThreadPoolConfiguration(String threadPoolName, Integer size, Long waitingTimeForTasksCompletionInMillis);

    void start();

    void stop();

    ExecutorService getExecutorServiceByName(String name);
}
