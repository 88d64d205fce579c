package com.misaria.impl.util.concurrent.task.impl;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.concurrent.task.base.MisaRiaAbstractTaskCallable;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

/**
 * Class description:
 * Task class for executing task by threads in non blocking way.
 */
public abstract class MisaRiaNonBlockingTaskCallable extends MisaRiaAbstractTaskCallable {

    /**
     * Array with arguments for task
     */
    protected Object[] args;

    /**
     * MisaRiaLogger that is used during logging progress by task
     */
    protected MisaRiaLogger misaRiaLogger;

    /**
     * Constructor
     *
     * @param args This array is taken for arguments that are to be given into specific method
     * @param misaRiaLogger This object is taken to logging progress into specific implementation
     */
    public MisaRiaNonBlockingTaskCallable(Object[] args, MisaRiaLogger misaRiaLogger) {

        this.args = args;
        this.misaRiaLogger = misaRiaLogger;
    }

    @Override
    public Boolean call() throws Exception {

        try {
            // Sets the contexts captured at construction on the worker thread before the hooks
            // run.
            MisaRiaUtil.setMisaRiaServiceContext(this.misaRiaServiceContext);
            MisaRiaUtil.setMisaRiaClientContext(this.misaRiaClientContext);

            this.beforeTask();

            // The return value is discarded; only success or failure is reported.
            this.task(this.args);

            this.onTaskSuccess();

        } catch (Throwable er) {

            this.misaRiaLogger.log(1, LogMode.ERROR,
                    "an error occured during executing onSuccess method in new logger in:" + this.getClass().getName(), er);

            this.onTaskFailure();

            // Failure is only logged and reported as FALSE; nothing is rethrown to the pool.
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
}
