package com.misaria.impl.util.concurrent.executor;

import com.misaria.impl.util.concurrent.dto.MisaRiaConcurrentTaskDTO;
import com.misaria.impl.util.concurrent.task.base.MisaRiaAbstractTaskCallable;
import com.misaria.impl.util.concurrent.task.impl.MisaRiaBlockingMapTaskCallable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class description:
 * Executor for threads
 *
 */
public class MisaRiaConcurrentTaskExecutor {

    /**
     * Executor service that is responsible for executing threads
     */
    private ExecutorService executorService;

    /**
     * Map that keeps blocking queue for child thread and calling thread
     */
    private Map<String, BlockingQueue<MisaRiaConcurrentTaskDTO>> mapForBlockingQueue;

    /**
     * Constructor
     *
     * @param threadPoolSize thread pool size for executor service
     */
    public MisaRiaConcurrentTaskExecutor(Integer threadPoolSize) {

        // Fixed-size pool: tasks beyond threadPoolSize wait in the executor's queue until a thread
        // is free.
        this.executorService = Executors.newFixedThreadPool(threadPoolSize);
        this.mapForBlockingQueue = new HashMap<String, BlockingQueue<MisaRiaConcurrentTaskDTO>>();
    }

    /**
     * Method to execute task
     *
     * @param misaRiaAbstractTaskCallable takes the task that is to be executed
     */
    public void execute(MisaRiaAbstractTaskCallable misaRiaAbstractTaskCallable) {

        // The shared map must be set before submit, so the task's result queue is registered under
        // its key before anyone calls getResultObject.
        if (misaRiaAbstractTaskCallable instanceof MisaRiaBlockingMapTaskCallable) {

            ((MisaRiaBlockingMapTaskCallable) misaRiaAbstractTaskCallable).setMapForBlockingQueue(this.mapForBlockingQueue);
        }

        // The returned Future is dropped; blocking tasks hand back results only through the map of
        // queues.
        this.executorService.submit(misaRiaAbstractTaskCallable);
    }

    /**
     * Method to execute tasks
     *
     * @param misaRiaAbstractTaskCallables takes tasks that are to be executed
     */
    public void execute(MisaRiaAbstractTaskCallable... misaRiaAbstractTaskCallables) {

        // A null array submits nothing.
        if (misaRiaAbstractTaskCallables != null) {

            for (final MisaRiaAbstractTaskCallable misaRiaAbstractTaskCallable : misaRiaAbstractTaskCallables) {

                // Same registration as the single-task execute; each blocking task adds its own
                // key.
                if (misaRiaAbstractTaskCallable instanceof MisaRiaBlockingMapTaskCallable) {

                    ((MisaRiaBlockingMapTaskCallable) misaRiaAbstractTaskCallable).setMapForBlockingQueue(
                            this.mapForBlockingQueue);
                }

                this.executorService.submit(misaRiaAbstractTaskCallable);
            }
        }
    }

    /**
     * Method to shutdown thread pool
     */
    public void shutdownThreadPool() {

        if (this.executorService != null) {

            // Interrupts running tasks and drops queued ones; the field is then nulled so a second
            // call does nothing, and execute must not be used afterwards.
            this.executorService.shutdownNow();
            this.executorService = null;
        }
    }
}
