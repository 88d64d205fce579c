package com.misaria.impl.util.concurrent.task.base;

import com.misaria.common.context.client.MisaRiaClientContext;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.impl.util.MisaRiaUtil;

import java.util.concurrent.Callable;

/**
 * Class description:
 * Abstract class that is responsible for executing tasks by threads.
 *
 */
public abstract class MisaRiaAbstractTaskCallable implements Callable {

    /**
     * Taken from the creating thread in the constructor, so the task can set it again on the
     * worker thread.
     */
    protected MisaRiaServiceContext misaRiaServiceContext;

    protected MisaRiaClientContext misaRiaClientContext;


    /**
     * Constructor
     */
    protected MisaRiaAbstractTaskCallable() {

        // Runs on the thread that builds the task, not on the pool thread that later runs call.
        this.misaRiaServiceContext = MisaRiaUtil.getMisaRiaServiceContext();
        this.misaRiaClientContext = MisaRiaUtil.getMisaRiaClientContext();
    }

    /**
     * Method that executing a task
     *
     * @param args arguments that can be used in executing task
     * @param <T> type of returned object
     */
    public abstract <T> T task(Object[] args) throws Throwable;


    /**
     * Method that is called before executing a task
     */
    protected void beforeTask() throws Throwable {
    }

    /**
     * Method that is called after successfully executing a task
     */
    protected void onTaskSuccess() throws Throwable {
    }

    /**
     * Method that is called after unsuccessfully executing a task
     */
    protected void onTaskFailure() {
    }
}
