package com.misaria.impl.util.concurrent.task;

/**
 * Interface description:
 * Interface that is responsible for executing multiply tasks.
 */
public interface MisaRiaThreadExecutorManagerTask {

    /**
     * Method for executing multiply tasks
     */
    public void doTask();
}
