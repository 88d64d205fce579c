package com.misaria.impl.util.concurrent.task.impl;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.concurrent.dto.MisaRiaConcurrentTaskDTO;
import com.misaria.impl.util.concurrent.task.base.MisaRiaAbstractTaskCallable;
import com.misaria.impl.util.concurrent.task.exception.MisaRiaTaskCallableException;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Class description:
 * Task class for executing task by threads in blocking way and placing result object in map.
 */
public abstract class MisaRiaBlockingMapTaskCallable extends MisaRiaAbstractTaskCallable {

    /**
     * Key in map
     */
    protected String key;

    /**
     * Timeout for blocking task
     */
    protected long timeout;

    /**
     * Array with arguments for task
     */
    protected Object[] args;

    /**
     * MisaRiaLogger that is used by task to logging
     */
    protected MisaRiaLogger misaRiaLogger;

    /**
     * Blocking queue that is used for placing result object from task
     */
    private BlockingQueue<MisaRiaConcurrentTaskDTO> blockingQueue;

    /**
     * Map for storing blocking queue
     */
    private Map<String, BlockingQueue<MisaRiaConcurrentTaskDTO>> mapForBlockingQueue;

    /**
     * Constructor
     *
     * @param key This parameter is used for identifying resultObject in map
     * @param timeout This parameter is used for timeout during waiting to getting result object from blocking queue
     * @param args This array is taken for arguments that are to be given into specific method
     * @param misaRiaLogger This object is taken to logging progress into specific implementation
     */
    public MisaRiaBlockingMapTaskCallable(String key, long timeout, Object[] args, MisaRiaLogger misaRiaLogger) {

        this.key = key;
        this.timeout = timeout;
        this.args = args;
        this.misaRiaLogger = misaRiaLogger;
        // Capacity 1 holds the single result of one run of this task.
        this.blockingQueue = new ArrayBlockingQueue<MisaRiaConcurrentTaskDTO>(1);
    }

    @Override
    public Boolean call() throws Exception {

        MisaRiaConcurrentTaskDTO misaRiaTaskDTO = new MisaRiaConcurrentTaskDTO();

        try {
            MisaRiaUtil.setMisaRiaServiceContext(this.misaRiaServiceContext);
            MisaRiaUtil.setMisaRiaClientContext(this.misaRiaClientContext);

            // Contexts are set first so beforeTask, task and the hooks all see the creating
            // thread's contexts.
            this.beforeTask();

            // A value is stored only if task returns normally; any Throwable from beforeTask, task
            // or onTaskSuccess goes to the catch instead.
            misaRiaTaskDTO.setValue(this.task(this.args));

            this.onTaskSuccess();

        } catch (Throwable er) {

            this.misaRiaLogger.log(1, LogMode.ERROR,
                    "an error occurred during executing onSuccess method in new thread in:" + this.getClass().getName(), er);

            // The failure is kept for the reader rather than rethrown, so getResultObject can
            // raise it wrapped.
            misaRiaTaskDTO.setThrowable(er);

            this.onTaskFailure();
        }

        try {
            // Queued on success and on failure alike, so a waiting reader wakes either way instead
            // of running into the timeout.
            this.blockingQueue.put(misaRiaTaskDTO);
        } catch (InterruptedException er) {

            this.misaRiaLogger.log(2, LogMode.ERROR,
                    "an error occurred during executing onSuccess method in new thread in:" + this.getClass().getName(), er);

            // Returned only when the worker is interrupted before queuing; the reader then gets a
            // timeout.
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Method for getting result object from blocking queue
     *
     * @param key This parameter is used for identifying result object in map
     */
    @SuppressWarnings("unchecked")
    public <T> T getResultObject(String key) throws MisaRiaTaskCallableException {

        // Looks up by the key argument, not this.key.
        BlockingQueue<MisaRiaConcurrentTaskDTO> blockingQueue = this.mapForBlockingQueue.get(key);

        try {

            // Waits at most timeout milliseconds; null means no result arrived in that time.
            MisaRiaConcurrentTaskDTO misaRiaConcurrentTaskDTO = blockingQueue.poll(this.timeout, TimeUnit.MILLISECONDS);

            if (misaRiaConcurrentTaskDTO == null) {

                throw new MisaRiaTaskCallableException("timeout at given time:" + this.timeout +
                        " milliseconds occurred during getting result object from key:" + key);
            } else if (misaRiaConcurrentTaskDTO.getThrowable() != null) {

                throw new MisaRiaTaskCallableException("an unexpected exception occurred during executing MisaRiaBlockingMapTaskCallable " +
                        "for key:" + key, misaRiaConcurrentTaskDTO.getThrowable());
            }

            return (T) misaRiaConcurrentTaskDTO.getValue();

        } catch (InterruptedException er) {

            throw new MisaRiaTaskCallableException("an unexpected exception occurred during getting MisaRiaConcurrentTaskDTO " +
                    "from BlockingQueue", er);
        } finally {

            // Runs on every outcome, so each key can be read only once; a second call finds no
            // queue.
            this.mapForBlockingQueue.remove(key);
        }
    }

    /**
     * Method for setting map for blocking queue
     *
     * @param mapForBlockingQueue This map is taken for putting on it key and blockingQueue
     */
    public void setMapForBlockingQueue(Map mapForBlockingQueue) {

        this.mapForBlockingQueue = mapForBlockingQueue;
        // Registers this task's queue under its key; a later task with the same key replaces it.
        this.mapForBlockingQueue.put(this.key, this.blockingQueue);
    }
}
