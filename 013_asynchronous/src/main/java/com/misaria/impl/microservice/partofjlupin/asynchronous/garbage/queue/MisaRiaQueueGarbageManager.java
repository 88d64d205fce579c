/*
 * Sweeps task statuses held in an external store that is reached only through three registered
 * callbacks. start() schedules one long-running loop on a single scheduler thread after a start
 * delay. Each pass of the loop fetches all statuses, submits one GarbageQueueTaskCallable per
 * entry to a fixed pool, then pauses on a thread waiter. Each callable either deletes a task whose
 * result or input stayed too long, or shifts a status that has not changed for long enough to its
 * commit state. The volatile mustRunning flag is shared between stop() and the loop; stop() waits
 * for the pool to go idle before shutting both executors down.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.garbage.queue;

import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithResultFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.MisaRiaQueueTaskStatus;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * periodically checks queue task statuses, removes expired tasks and shifts transient states to commit states
 */
public class MisaRiaQueueGarbageManager {
    /**
     * Size of the fixed pool that runs the per-task checks; it is read only when start() creates
     * that pool.
     */
    private Integer garbageThreadAmount;
    /**
     * Compared against the time since the last status change; once exceeded, a transient state is
     * shifted to its commit state.
     */
    private Long howLongTaskStatusWillBeInATransientStateInMillis;  //for example TASK_READY_TO_EXECUTE will shift to TASK_READY_TO_EXECUTE_COMMIT
    //a task can be in TASK_FINISHED_WITH_RESULT/TASK_FINISHED_WITH_RESULT_COMMIT state for a limited amount of time and than must be deleted
    private Long howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis;
    //a task input (put status) can be on queue for limited amount of time and than must be deleted
    private Long howLongTaskInputShouldBeOnQueueWithoutResultItInMillis;
    /**
     * Delay before the first pass of the check loop; later passes are paced by
     * waitTimeBetweenCheckingTaskInMillis instead.
     */
    private Long startDelayInMillis;
    /**
     * Handed to the loop's thread waiter as the pause between two passes over the statuses.
     */
    private Integer waitTimeBetweenCheckingTaskInMillis;
    /**
     * Single-thread scheduler whose one scheduled task is the whole check loop, so its thread
     * stays busy until mustRunning turns false.
     */
    private ScheduledExecutorService mainLoopExecutorService;
    /**
     * stop() casts this to ThreadPoolExecutor to read the active count, which holds because
     * Executors.newFixedThreadPool returns one.
     */
    private ExecutorService garbageExecutorService;
    /**
     * Plain field that only guards against calling start or stop twice in a row.
     */
    private boolean isStarted = false;
    /**
     * Volatile so the loop thread sees stop() clearing it; it is checked before each pass and
     * before each submission.
     */
    private volatile boolean mustRunning = false;

    /**
     * Its result is cast unchecked to a map from task id to status, so any other return type fails
     * inside the loop and is logged there.
     */
    private MisaRiaCallbackWithResultFunction getStatusesFunction;
    /**
     * Called with the task id only, and removes everything stored for that task.
     */
    private MisaRiaCallbackWithArgsFunction deleteAllTaskInformationFunction;
    /**
     * Called with the task id and the commit state to move the task to.
     */
    private MisaRiaCallbackWithArgsFunction changeTaskStatusFunction;

    private MisaRiaLogger misaRiaLogger;
    /**
     * Shared singleton; the waiters below are registered with it in start and unregistered in
     * stop.
     */
    private com.misaria.impl.util.thread.MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;
    /**
     * Created anew on each start(), so a restart after stop() does not reuse a waiter that has
     * already been unregistered.
     */
    private MisaRiaThreadWaiter taskStatusesControlMisaRiaThreadWaiter;


    /**
     * Only stores the settings; no threads or waiters exist until start(). A null numeric setting
     * fails later, when it is unboxed.
     */
    public MisaRiaQueueGarbageManager(Integer garbageThreadAmount,
                                     Long howLongTaskStatusWillBeInATransientStateInMillis,
                                     Long howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis,
                                     Long howLongTaskInputShouldBeOnQueueWithoutResultItInMillis,
                                     Integer waitTimeBetweenCheckingTaskInMillis,
                                     Long startDelayInMillis,
                                     MisaRiaLogger misaRiaLogger) {
        this.garbageThreadAmount = garbageThreadAmount;
        this.howLongTaskStatusWillBeInATransientStateInMillis = howLongTaskStatusWillBeInATransientStateInMillis;
        this.howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis = howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis;
        this.howLongTaskInputShouldBeOnQueueWithoutResultItInMillis = howLongTaskInputShouldBeOnQueueWithoutResultItInMillis;
        this.waitTimeBetweenCheckingTaskInMillis = waitTimeBetweenCheckingTaskInMillis;
        this.startDelayInMillis = startDelayInMillis;
        this.misaRiaLogger = misaRiaLogger;

        misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
    }

    /**
     * The callbacks should be registered before the start delay ends, because a null callback
     * makes each pass throw and only log an error.
     */
    public void start() {
        if (isStarted) {
            throw new IllegalStateException("garbage manager is already started");
        }

        taskStatusesControlMisaRiaThreadWaiter = new MisaRiaThreadWaiter(this,
                waitTimeBetweenCheckingTaskInMillis,
                new MisaRiaThreadActivityLogger() {
                    @Override
                    public void logError(String errorDescription, Throwable error) {
                        misaRiaLogger.log(1,
                                LogMode.ERROR, errorDescription, error);
                    }
                });

        misaRiaThreadWaiterManager.registerThread(taskStatusesControlMisaRiaThreadWaiter);

        // Set before the loop is scheduled; if it were still false, the loop's while condition
        // would fail at once and the loop would end.
        mustRunning = true;

        // stop() nulls both executor fields, so a restart creates fresh executors instead of
        // touching ones that were shut down.
        if (mainLoopExecutorService == null) {
            mainLoopExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        if (garbageExecutorService == null) {
            garbageExecutorService = Executors.newFixedThreadPool(garbageThreadAmount);
        }

        this.isStarted = true;

        // Scheduled once, not at a fixed rate; the repetition comes from the while loop inside
        // checkStatusesStorage.
        mainLoopExecutorService.schedule(new Callable<Object>() {
            @Override
            public Void call() throws Exception {
                checkStatusesStorage();
                return null;
            }
        }, startDelayInMillis, TimeUnit.MILLISECONDS);

    }

    public void registerGetStatusesFunction(MisaRiaCallbackWithResultFunction getStatusesFunction) {
        this.getStatusesFunction = getStatusesFunction;
    }

    public void registerDeleteAllTaskInformationFunction(MisaRiaCallbackWithArgsFunction deleteAllTaskInformationFunction) {
        this.deleteAllTaskInformationFunction = deleteAllTaskInformationFunction;
    }

    public void registerChangeTaskStatusFunction(MisaRiaCallbackWithArgsFunction changeTaskStatusFunction) {
        this.changeTaskStatusFunction = changeTaskStatusFunction;
    }

    /**
     * Clears mustRunning first so the loop stops submitting, then polls the pool's active count
     * once per second until it reaches zero, and only then shuts down both executors.
     */
    public void stop() {
        if (!isStarted) {
            throw new IllegalStateException("garbage manager is already not started");
        }

        mustRunning = false;

        MisaRiaThreadWaiter stopThreadWaiter = null;

        int garbageExecutorServiceActiveThreads;
        try {
            // A separate waiter with a fixed one-second pause, used only to space out the polls of
            // the active count below.
            stopThreadWaiter = new MisaRiaThreadWaiter(this,
                    1000L,//wait on some timeout, to check threads counter, "kill" all threads can't be done
                    new MisaRiaThreadActivityLogger() {
                        @Override
                        public void logError(String errorDescription, Throwable error) {
                            misaRiaLogger.log(5,
                                    LogMode.ERROR, errorDescription, error);
                        }
                    });

            misaRiaThreadWaiterManager.registerThread(stopThreadWaiter);

            while (true) {
                // Counts only tasks that are running; tasks still queued are not counted, and
                // shutdownNow below drops them without running them.
                garbageExecutorServiceActiveThreads = ((ThreadPoolExecutor) garbageExecutorService).getActiveCount();
                if (garbageExecutorServiceActiveThreads <= 0) {
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(52,
                                LogMode.DEBUG, "garbageExecutorService thread pool threads counter is:" +
                                        garbageExecutorServiceActiveThreads + " and now this thread pool will be closed");
                    }

                    if (garbageExecutorService != null && !garbageExecutorService.isShutdown()) {
                        garbageExecutorService.shutdownNow();
                        garbageExecutorService = null;
                    }

                    // shutdownNow interrupts the loop thread if it is still inside its wait
                    // between passes, since mustRunning alone only takes effect after that wait
                    // ends.
                    if (mainLoopExecutorService != null && !mainLoopExecutorService.isShutdown()) {
                        mainLoopExecutorService.shutdownNow();
                        mainLoopExecutorService = null;
                    }

                    return;
                } else {
                    //threads are still active
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(53,
                                LogMode.DEBUG, "garbageExecutorService  thread pool threads counter is:" + garbageExecutorServiceActiveThreads + " and now waits to finish all threads or wait on timeout for executing threads");
                    }

                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(54,
                                LogMode.DEBUG, "wait");
                    }
                }

                stopThreadWaiter.waitThread();
            }
        } finally {
            // Runs on the normal return and on any exception from the wait, so the manager can be
            // started again and both waiters are unregistered in either case.
            isStarted = false;

            misaRiaThreadWaiterManager.unregisterThread(taskStatusesControlMisaRiaThreadWaiter);

            if (stopThreadWaiter != null) {
                misaRiaThreadWaiterManager.unregisterThread(stopThreadWaiter);
            }
        }
    }

    /**
     * Runs on the scheduler thread until mustRunning is false, and takes a fresh snapshot of all
     * statuses on each pass. Submitting does not wait for the callables, so the pass itself ends
     * quickly, and the callables run in the pool.
     */
    private void checkStatusesStorage() {
        while (mustRunning) {
            try {
                //get all statuses from storage
                Map<String, MisaRiaQueueTaskStatus> statusesMap = (Map<String, MisaRiaQueueTaskStatus>) getStatusesFunction.call();

                // A null or empty map skips submission, but the loop still waits before the next
                // pass.
                if (statusesMap != null && statusesMap.size() > 0) {
                    for (Map.Entry<String, MisaRiaQueueTaskStatus> entry : statusesMap.entrySet()) {
                        // Checked for each entry so that stop() is not left waiting behind a large
                        // batch of newly queued checks.
                        if (mustRunning) {
                            garbageExecutorService.submit(new GarbageQueueTaskCallable(entry));
                        } else {
                            break;
                        }
                    }
                }
            } catch (Throwable e) {
                // Catches Throwable so that a failing pass, such as a null callback, a bad cast or
                // a rejected submission, is logged and the loop goes on.
                misaRiaLogger.log(6, LogMode.ERROR,
                        "an unexpected error occurred during garbage queue task caused by:", e);
            }

            taskStatusesControlMisaRiaThreadWaiter.waitThread();            
        }
    }

    /**
     * Checks one map entry against three rules in a fixed order: result expiry, input expiry, then
     * transient shift. The first rule that matches acts and returns, so at most one delete or one
     * status change happens per check.
     */
    private class GarbageQueueTaskCallable implements Callable<Void> {
        private Map.Entry<String, MisaRiaQueueTaskStatus> entry;

        public GarbageQueueTaskCallable(Map.Entry<String, MisaRiaQueueTaskStatus> entry) {
            this.entry = entry;
        }

        @Override
        public Void call() throws Exception {
            // Declared outside the try so that the error log can name the task; it stays null if
            // reading the entry fails.
            String taskId = null;
            try {
                taskId = entry.getKey();
                MisaRiaQueueTaskStatus misaRiaQueueTaskStatus = entry.getValue();

                long currentTime = System.currentTimeMillis();
                // Age since the last status change, used by the first and third rules. Example:
                // changed at 10_000 and now 70_000 gives 60_000; with a result limit of 50_000 and
                // state TASK_FINISHED_WITH_RESULT, the task is deleted.
                long differenceLastChangeAnyStatus = currentTime - misaRiaQueueTaskStatus.getChangeStatusTimeInMillis();

                // The comparison is strict, so an age equal to the limit is kept. Only the two
                // finished-with-result states, transient and commit, are deleted by this rule.
                if (differenceLastChangeAnyStatus > howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis &&
                        (misaRiaQueueTaskStatus.getMisaRiaQueueTaskStatusType().equals(MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT) ||
                                misaRiaQueueTaskStatus.getMisaRiaQueueTaskStatusType().equals(MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT_COMMIT)
                        )) {
                    //remove all information about task in this state
                    deleteAllTaskInformationFunction.call(taskId);

                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(7,
                                LogMode.DEBUG, "removing task all information for task id:" + taskId +
                                        " caused by task status is in state:" + misaRiaQueueTaskStatus.getMisaRiaQueueTaskStatusType());
                    }

                    return null;
                }

                // Measured from put time, not from the last change, so it applies to every state.
                // Example: put at 0, changed at 90_000, now 100_000, limit 80_000 gives 100_000 >
                // 80_000, and the task is deleted although it changed 10_000 ms ago.
                long differencePutStatus = currentTime - misaRiaQueueTaskStatus.getPutTimeInMillis();
                //task input stayed on queue too long without a result
                if (differencePutStatus > howLongTaskInputShouldBeOnQueueWithoutResultItInMillis) {
                    //remove all information about task in this state
                    deleteAllTaskInformationFunction.call(taskId);

                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(72,
                                LogMode.DEBUG, "removing task all information for task id:" + taskId +
                                        " caused by variable 'howLongTaskInputShouldBeOnQueueWithoutResultItInMillis':" + howLongTaskInputShouldBeOnQueueWithoutResultItInMillis +
                                        "  has reached");
                    }

                    return null;
                }

                // Reached only when neither delete rule fired. Example: a limit of 5_000 and a
                // TASK_DOWNLOADED status unchanged for 6_000 ms move it to TASK_DOWNLOADED_COMMIT.
                if (differenceLastChangeAnyStatus > howLongTaskStatusWillBeInATransientStateInMillis) {
                    //TASK_READY_TO_EXECUTE -> TASK_READY_TO_EXECUTE_COMMIT
                    //TASK_DOWNLOADED  -> TASK_DOWNLOADED_COMMIT
                    //TASK_FINISHED_WITH_RESULT -> TASK_FINISHED_WITH_RESULT_COMMIT
                    //TASK_FINISHED_WITH_NO_RESULT -> TASK_FINISHED_WITH_NO_RESULT_COMMIT
                    //a status stuck in a transient state is shifted to its commit state


                    MisaRiaQueueTaskState misaRiaQueueTaskState = misaRiaQueueTaskStatus.getMisaRiaQueueTaskStatusType();
                    // A null state makes the switch throw a NullPointerException, which the catch
                    // below logs. States not listed, including commit states, hit the default case
                    // and stay as they are until a delete rule applies.
                    switch (misaRiaQueueTaskState) {
                        case TASK_READY_TO_EXECUTE: {
                            changeTaskStatusFunction.call(taskId, MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE_COMMIT);

                            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                                misaRiaLogger.log(73,
                                        LogMode.DEBUG, "shifted task id:" + taskId +
                                                " from state state:" + misaRiaQueueTaskState +
                                                " to state:" + MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE_COMMIT);
                            }

                            break;
                        }
                        case TASK_DOWNLOADED: {
                            changeTaskStatusFunction.call(taskId, MisaRiaQueueTaskState.TASK_DOWNLOADED_COMMIT);

                            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                                misaRiaLogger.log(74,
                                        LogMode.DEBUG, "shifted task id:" + taskId +
                                                " from state state:" + misaRiaQueueTaskState +
                                                " to state:" + MisaRiaQueueTaskState.TASK_DOWNLOADED_COMMIT);
                            }

                            break;
                        }
                        case TASK_FINISHED_WITH_RESULT: {
                            changeTaskStatusFunction.call(taskId, MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT_COMMIT);

                            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                                misaRiaLogger.log(75,
                                        LogMode.DEBUG, "shifted task id:" + taskId +
                                                " from state state:" + misaRiaQueueTaskState +
                                                " to state:" + MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT_COMMIT);
                            }
                            break;
                        }
                        case TASK_FINISHED_WITH_NO_RESULT: {
                            changeTaskStatusFunction.call(taskId, MisaRiaQueueTaskState.TASK_FINISHED_WITH_NO_RESULT_COMMIT);

                            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                                misaRiaLogger.log(75,
                                        LogMode.DEBUG, "shifted task id:" + taskId +
                                                " from state state:" + misaRiaQueueTaskState +
                                                " to state:" + MisaRiaQueueTaskState.TASK_FINISHED_WITH_NO_RESULT_COMMIT);
                            }
                            break;
                        }
                        default:
                            break;
                    }

                }
            } catch (Exception e) {
                misaRiaLogger.log(73, LogMode.ERROR,
                        "an error occurred during garbage queue task id:" + taskId + " caused by:", e);
            }

            return null;
        }
    }
}
