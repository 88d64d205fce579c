/*
 * Runs a named task queue on top of a storage class loaded by reflection. saveTask stores a task's
 * input with a TASK_NEW status, and setTaskStatus moves a task between states. One polling loop
 * per inner queue reserves ready inputs and hands each one to a shared task pool, where a
 * TaskCallable marks it as executing, checks the send limit, start delay and state, then forwards
 * the call through the delegator or puts the input back. Result, status and removal calls from
 * outside pass straight to the same storage, and handleTaskExecuteException either requeues a
 * failed task or stores its error as the result. start must run before any task method, because it
 * creates the storage, the pools and the garbage manager callbacks; stop waits for busy task
 * threads before shutting everything down.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.manager.queue.impl;

import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.enums.queue.MisaRiaQueueKey;
import com.misaria.impl.microservice.partofjlupin.asynchronous.garbage.queue.MisaRiaQueueGarbageManager;
import com.misaria.impl.microservice.partofjlupin.asynchronous.util.MisaRiaQueueUtil;
import com.misaria.impl.microservice.partofjlupin.asynchronous.util.exception.MisaRiaQueueUtilException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithResultFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.MisaRiaQueueManager;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception.MisaRiaQueueManagerException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception.MisaRiaQueueManagerTaskResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception.MisaRiaQueueManagerTaskStatusNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.task.type.MisaRiaQueueManagerTaskType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.MisaRiaQueueAbstractStorage;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageTaskResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageTaskStatusNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.MisaRiaQueueTaskInput;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.type.MisaRiaQueueTaskType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.MisaRiaQueueTaskStatus;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Lifecycle is guarded by isStarted: start throws if already started and stop throws if not
 * started. The storage field is only assigned inside start, so every task method depends on start
 * having run first.
 */
public class MisaRiaQueueManagerImpl implements MisaRiaQueueManager {

    /**
     * Created in start from storageClassName and shared by the polling loops, the task threads,
     * the public task methods and the three garbage manager callbacks.
     */
    private MisaRiaQueueAbstractStorage misaRiaQueueAbstractStorage;

    /**
     * Runs TaskCallable instances and is sized threadAmount times innerQueuesAmount; for example 4
     * and 2 give 8 threads. Its active count decides when stop may shut everything down.
     */
    private ExecutorService executorServiceForTasks;

    /**
     * Holds one thread per inner queue, and each thread runs a polling loop until mustRunning
     * turns false or the pool is shut down.
     */
    private ExecutorService mainLoopExecutorService;

    /**
     * Limit for a task's send-failure counter; a task is removed only once its counter is strictly
     * greater than this value.
     */
    private Long maxSendProbeAmount;

    /**
     * Number of repeatable execute failures a task may be requeued for before its error is stored
     * as the result, compared with < in handleTaskExecuteException.
     */
    private Long maxAcceptExceptionAmount;

    /**
     * Pause between polling passes, handed to the shared waiter as an int in start.
     */
    private Integer waitTimeBetweenCheckingTaskReadyToStartInMillis;

    /**
     * Minimum age of a task, measured from its status put time, before it may be sent; younger
     * tasks go back to storage.
     */
    private Long delaySendProcessTaskToExecuteInMillis;

    private String storageClassName;

    private String queueName;

    private Integer innerQueuesAmount;

    private Integer threadAmount;

    /**
     * Set only at the end of a successful start and cleared in stop's finally block, so a failed
     * start leaves it false.
     */
    private boolean isStarted = false;

    /**
     * Volatile because the polling loops read it on other threads, once per pass and once per
     * reserved task; stop clears it so the loops exit and hand back unsent inputs.
     */
    private volatile boolean mustRunning = false;

    private MisaRiaDelegator misaRiaDelegator;

    private MisaRiaLogger misaRiaLogger;

    /**
     * Service name placed in every first-available dispatch as the service that should receive the
     * task result.
     */
    private String returnServiceName;

    private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;

    /**
     * One waiter shared by all polling loops; a new one is built on each start and unregistered in
     * stop.
     */
    private MisaRiaThreadWaiter taskListControlMisaRiaThreadWaiter;

    /**
     * Substring that marks an execute failure as repeatable when it appears in the reported stack
     * trace.
     */
    private String exceptionStringToRepeat;

    /**
     * Built here in the constructor, but only started in start after its three callbacks are
     * registered.
     */
    private MisaRiaQueueGarbageManager misaRiaQueueGarbageManager;

    /**
     * Only stores configuration and builds the garbage manager with its own timings; storage,
     * pools and the polling waiter are created later in start, so a constructed manager does no
     * work yet.
     */
    public MisaRiaQueueManagerImpl(
            String queueName,
            Integer innerQueuesAmount,
            Integer waitTimeBetweenCheckingTaskReadyToStartInMillis,
            String storageClassName,
            Integer threadAmount,
            String returnServiceName,
            Long maxSendProbeAmount,
            Long maxAcceptExceptionAmount,
            String exceptionStringToRepeat,
            Integer garbageThreadAmount,
            Long howLongTaskStatusWillBeInATransientStateInMillis,
            Long howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis,
            Long howLongTaskInputShouldBeOnQueueWithoutResultItInMillis,
            Integer waitTimeBetweenCheckingTaskByGarbageManagerInMillis,
            Long startDelayInMillis,
            Long delaySendProcessTaskToExecuteInMillis,
            MisaRiaDelegator misaRiaDelegator,
            MisaRiaLogger misaRiaLogger
    ) {
        this.queueName = queueName;
        this.innerQueuesAmount = innerQueuesAmount;
        this.waitTimeBetweenCheckingTaskReadyToStartInMillis = waitTimeBetweenCheckingTaskReadyToStartInMillis;
        this.delaySendProcessTaskToExecuteInMillis = delaySendProcessTaskToExecuteInMillis;
        this.storageClassName = storageClassName;
        this.threadAmount = threadAmount;
        this.returnServiceName = returnServiceName;
        this.maxSendProbeAmount = maxSendProbeAmount;
        this.maxAcceptExceptionAmount = maxAcceptExceptionAmount;
        this.exceptionStringToRepeat = exceptionStringToRepeat;
        this.misaRiaDelegator = misaRiaDelegator;
        this.misaRiaLogger = misaRiaLogger;
        // Shared singleton that both the polling waiter from start and the drain waiter from stop
        // are registered with.
        this.misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
        this.misaRiaQueueGarbageManager = new MisaRiaQueueGarbageManager(
                garbageThreadAmount,
                howLongTaskStatusWillBeInATransientStateInMillis,
                howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis,
                howLongTaskInputShouldBeOnQueueWithoutResultItInMillis,
                waitTimeBetweenCheckingTaskByGarbageManagerInMillis,
                startDelayInMillis,
                misaRiaLogger
        );
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void start() throws MisaRiaQueueManagerException {
        // Prevents a second start, which would otherwise submit another set of polling loops
        // against a newly created storage.
        if (isStarted) {
            throw new MisaRiaQueueManagerException("MisaRiaQueueManager is running, invoke stop() method first");
        }
        // Waiter errors are logged at ERROR level. The waiter is registered with the manager
        // before any loop that waits on it is submitted.
        this.taskListControlMisaRiaThreadWaiter = new MisaRiaThreadWaiter(
                this,
                this.waitTimeBetweenCheckingTaskReadyToStartInMillis.intValue(),
                new MisaRiaThreadActivityLogger() {
                    @Override
                    public void logError(String message, Throwable exception) {
                        misaRiaLogger.log(1, LogMode.ERROR, message, exception);
                    }
                }
        );
        this.misaRiaThreadWaiterManager.registerThread(taskListControlMisaRiaThreadWaiter);
        // Set before any loop is submitted; if it were still false, each loop would skip its while
        // body and return null at once.
        this.mustRunning = true;
        try {
            // The storage class must have a constructor taking String and Integer; it receives
            // queueName and innerQueuesAmount, and a missing class or constructor ends in the
            // catch below.
            this.misaRiaQueueAbstractStorage = (MisaRiaQueueAbstractStorage) MisaRiaUtil.generateNewObjectByReflection(
                    storageClassName,
                    new Class[]{String.class, Integer.class},
                    new Object[]{queueName, innerQueuesAmount}
            );
            // The storage is started before the pools exist, so no loop polls it before it is
            // running.
            this.misaRiaQueueAbstractStorage.start();
            // Pools are created only when null; stop nulls both after shutting them down, so a
            // later start builds fresh pools.
            if (this.executorServiceForTasks == null) {
                this.executorServiceForTasks = Executors.newFixedThreadPool(this.threadAmount.intValue() * this.innerQueuesAmount.intValue());
            }
            if (this.mainLoopExecutorService == null) {
                this.mainLoopExecutorService = Executors.newFixedThreadPool(this.innerQueuesAmount.intValue());
            }
            // Submits innerQueuesAmount identical loops; all of them call the same storage method,
            // so how work is split between inner queues is left to the storage.
            for (int i = 0; i < this.innerQueuesAmount.intValue(); i++) {
                this.mainLoopExecutorService.submit(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        while (mustRunning) {
                            try {
                                // Reserves a batch of inputs for this loop; a null or empty list
                                // means there is nothing to do on this pass.
                                List<MisaRiaQueueTaskInput> currentInputList = misaRiaQueueAbstractStorage.getAndReservedCurrentInputTasks();
                                if (currentInputList != null && currentInputList.size() > 0) {
                                    for (int i = 0; i < currentInputList.size(); i++) {
                                        MisaRiaQueueTaskInput misaRiaQueueTaskInput = currentInputList.get(i);
                                        // Checked for each task, so a batch reserved just before
                                        // stop is handed back to storage instead of being
                                        // submitted to a pool that is about to shut down.
                                        if (!mustRunning) {
                                            /**try to return task to queue because queue manager is shutting down*/
                                            try {
                                                misaRiaQueueAbstractStorage.backTask(misaRiaQueueTaskInput.getTaskId(), misaRiaQueueTaskInput);
                                            } catch (MisaRiaQueueAbstractStorageException e) {
                                                misaRiaLogger.log(
                                                        1,
                                                        LogMode.ERROR,
                                                        "an error occurred during backing task:" + misaRiaQueueTaskInput.getTaskId() + " caused by:",
                                                        e
                                                );
                                            }
                                        } else {
                                            /**execute task*/
                                            executorServiceForTasks.submit(new TaskCallable(misaRiaQueueTaskInput));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                misaRiaLogger.log(1, LogMode.ERROR, "an unexpected error occurred during polling queue tasks caused by:", e);
                            }
                            // The pause comes after every pass, full or empty, so each loop polls
                            // about once per waitTimeBetweenCheckingTaskReadyToStartInMillis.
                            taskListControlMisaRiaThreadWaiter.waitThread();
                        }
                        return null;
                    }
                });
            }
            /** register all call back*/
            this.misaRiaQueueGarbageManager.registerGetStatusesFunction(new MisaRiaCallbackWithResultFunction() {
                @Override
                public <T> T call() throws Throwable {
                    return (T) misaRiaQueueAbstractStorage.getQueueTaskStatusesMap();
                }
            });
            // args[0] must be the task id String. Storage errors are logged here rather than
            // thrown back to the garbage manager.
            this.misaRiaQueueGarbageManager.registerDeleteAllTaskInformationFunction(new MisaRiaCallbackWithArgsFunction() {
                @Override
                public void call(Object[] args) {
                    String taskId = (String) args[0];
                    try {
                        misaRiaQueueAbstractStorage.removeAllTaskInformation(taskId);
                    } catch (MisaRiaQueueAbstractStorageException e) {
                        misaRiaLogger.log(1,
                                LogMode.ERROR,
                                "an unexpected error occurred during removing all task information caused by:",
                                e
                        );
                    }
                }
            });
            // args[0] is the task id and args[1] the new state. Going through setTaskStatus keeps
            // the put time and counters of an existing status.
            this.misaRiaQueueGarbageManager.registerChangeTaskStatusFunction(new MisaRiaCallbackWithArgsFunction() {
                @Override
                public void call(Object[] args) {
                    String taskId = (String) args[0];
                    MisaRiaQueueTaskState misaRiaQueueTaskState = (MisaRiaQueueTaskState) args[1];
                    try {
                        setTaskStatus(taskId, misaRiaQueueTaskState);
                    } catch (MisaRiaQueueManagerException e) {
                        misaRiaLogger.log(12,
                                LogMode.ERROR,
                                "an unexpected error occurred during setting task status caused by:",
                                e
                        );
                    }
                }
            });
            // Started last, once the storage exists and all three callbacks are in place, because
            // each callback uses the storage.
            this.misaRiaQueueGarbageManager.start();
        } catch (Throwable th) {
            throw new MisaRiaQueueManagerException(
                    "an unexpected error occurred during starting procedure caused by:",
                    th
            );
        }
        isStarted = true;
    }

    @Override
    public void stop() throws MisaRiaQueueManagerException {
        if (!isStarted) {
            throw new MisaRiaQueueManagerException("MisaRiaQueueManager is not running, invoke start() method first");
        }
        // Cleared first, so the polling loops stop submitting work and hand back their current
        // batch while this method waits for the task threads.
        this.mustRunning = false;
        MisaRiaThreadWaiter misaRiaThreadWaiter = null;
        try {
            // A separate one-second waiter, used only by the drain loop below.
            misaRiaThreadWaiter = new MisaRiaThreadWaiter(
                    this,
                    1000L,
                    new MisaRiaThreadActivityLogger() {
                        @Override
                        public void logError(String message, Throwable exception) {
                            misaRiaLogger.log(3, LogMode.ERROR, message, exception);
                        }
                    }
            );
            misaRiaThreadWaiterManager.registerThread(misaRiaThreadWaiter);
            int executorServiceForTasksActiveThreads = 0;
            // Drain loop: it checks the task pool and waits until no thread is running a
            // TaskCallable; for example, with 3 busy threads it waits one second and checks again.
            while (true) {
                // The cast holds because the pool comes from Executors.newFixedThreadPool, which
                // returns a ThreadPoolExecutor.
                executorServiceForTasksActiveThreads = ((ThreadPoolExecutor) this.executorServiceForTasks).getActiveCount();
                if (executorServiceForTasksActiveThreads <= 0) {
                    // Every such check builds the message only in DEBUG mode, so the string work
                    // is skipped otherwise.
                    if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        this.misaRiaLogger.log(
                                32,
                                LogMode.DEBUG,
                                "executorServiceForTasks thread pool threads counter is:" + executorServiceForTasksActiveThreads + " and now this thread pool will be closed"
                        );
                    }
                    // The polling pool is shut down before the task pool, and both fields are
                    // nulled so that the next start recreates them.
                    if (this.mainLoopExecutorService != null && !this.mainLoopExecutorService.isShutdown()) {
                        this.mainLoopExecutorService.shutdownNow();
                        this.mainLoopExecutorService = null;
                    }
                    if (this.executorServiceForTasks != null && !this.executorServiceForTasks.isShutdown()) {
                        this.executorServiceForTasks.shutdownNow();
                        this.executorServiceForTasks = null;
                    }
                    // The storage is stopped only after both pools are shut down, and the garbage
                    // manager after that.
                    misaRiaQueueAbstractStorage.stop();
                    misaRiaQueueGarbageManager.stop();
                    break;
                } else {
                    if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        this.misaRiaLogger.log(
                                33,
                                LogMode.DEBUG,
                                "executorServiceForTasks  thread pool threads counter is:" + executorServiceForTasksActiveThreads + " and now waits to finish all threads or wait on timeout for executing threads"
                        );
                    }
                    if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        this.misaRiaLogger.log(
                                34,
                                LogMode.DEBUG,
                                "wait"
                        );
                    }
                    // Pauses before the active count is read again.
                    misaRiaThreadWaiter.waitThread();
                }
            }
        } finally {
            // Runs even if the drain throws, so the manager can be started again later; both the
            // polling waiter and the drain waiter are unregistered.
            isStarted = false;
            misaRiaThreadWaiterManager.unregisterThread(this.taskListControlMisaRiaThreadWaiter);
            if (misaRiaThreadWaiter != null) {
                misaRiaThreadWaiterManager.unregisterThread(misaRiaThreadWaiter);
            }
        }
    }

    /**
     * Maps the manager-level publish type to the storage task type, stores the input, gives the
     * task a TASK_NEW status and returns the task id that the storage generated.
     */
    @Override
    public String saveTask(MisaRiaQueueManagerTaskType misaRiaQueueManagerTaskType, String microserviceName, String serviceName, String methodName, byte[][] input, MisaRiaInputParameter sourceMisaRiaInputParameter) throws MisaRiaQueueManagerException {
        try {
            MisaRiaQueueTaskType finalMisaRiaQueueTaskType = null;
            switch (misaRiaQueueManagerTaskType) {
                case PUBLISH_TO_FIRST_AVAILABLE_SUBSCRIBER:
                    finalMisaRiaQueueTaskType = MisaRiaQueueTaskType.TO_FIRST_AVAILABLE_SUBSCRIBER;
                    break;
                case PUBLISH_TO_ALL_AVAILABLE_SUBSCRIBERS:
                    finalMisaRiaQueueTaskType = MisaRiaQueueTaskType.TO_ALL_AVAILABLE_SUBSCRIBERS;
                    break;
                default:
                    break;
            }
            MisaRiaQueueTaskInput misaRiaQueueTaskInput = this.misaRiaQueueAbstractStorage.saveTaskInputDetails(
                    finalMisaRiaQueueTaskType,
                    microserviceName,
                    serviceName,
                    methodName,
                    input,
                    sourceMisaRiaInputParameter
            );
            String taskId = misaRiaQueueTaskInput.getTaskId();
            // TASK_NEW is not among the states the publish methods dispatch, so a new task keeps
            // being put back until setTaskStatus moves it to TASK_READY_TO_EXECUTE_COMMIT. When no
            // status existed yet, the put time set here starts the delay timer.
            this.setTaskStatus(
                    taskId,
                    MisaRiaQueueTaskState.TASK_NEW
            );
            return taskId;
        } catch (MisaRiaQueueAbstractStorageException e) {
            throw new MisaRiaQueueManagerException("an error occurred during saving task caused by:", e);
        }
    }

    @Override
    public void setTaskStatus(String taskId, MisaRiaQueueTaskState misaRiaQueueTaskState) throws MisaRiaQueueManagerException {
        try {
            MisaRiaQueueTaskStatus misaRiaQueueTaskStatus = null;
            // An existing status only has its state replaced, so its put time and counters
            // survive. Without one, a new status is stamped with the current time and given the
            // two trailing values 0.
            if (this.misaRiaQueueAbstractStorage.isTaskStatusExists(taskId)) {
                misaRiaQueueTaskStatus = this.misaRiaQueueAbstractStorage.getQueueStatus(taskId);
                misaRiaQueueTaskStatus.setMisaRiaQueueTaskStatusType(misaRiaQueueTaskState);
            } else {
                misaRiaQueueTaskStatus = new MisaRiaQueueTaskStatus(taskId, System.currentTimeMillis(), misaRiaQueueTaskState, 0L, 0L);
            }
            // Written back in both branches, so that storage holds the new state.
            this.misaRiaQueueAbstractStorage.saveTaskStatus(
                    taskId,
                    misaRiaQueueTaskStatus
            );
        } catch (MisaRiaQueueAbstractStorageException | MisaRiaQueueAbstractStorageTaskStatusNotFoundException e) {
            throw new MisaRiaQueueManagerException("an error occurred during setting status caused by:", e);
        }
    }

    @Override
    public MisaRiaQueueTaskState getTaskStatus(String taskId) throws MisaRiaQueueManagerTaskStatusNotFoundException {
        MisaRiaQueueTaskStatus misaRiaQueueTaskStatus = null;
        try {
            // Returns only the state; a missing status is turned into the manager's not-found
            // exception.
            misaRiaQueueTaskStatus = this.misaRiaQueueAbstractStorage.getQueueStatus(taskId);
            return misaRiaQueueTaskStatus.getMisaRiaQueueTaskStatusType();
        } catch (MisaRiaQueueAbstractStorageTaskStatusNotFoundException e) {
            throw new MisaRiaQueueManagerTaskStatusNotFoundException("can not find task status caused by:", e);
        }
    }

    @Override
    public byte[] getTaskResult(String taskId) throws MisaRiaQueueManagerTaskResultNotFoundException {
        try {
            // Returns the stored bytes, which are either what saveTaskResult stored or the
            // serialized error written by handleTaskExecuteException.
            return this.misaRiaQueueAbstractStorage.getTaskResult(taskId);
        } catch (MisaRiaQueueAbstractStorageTaskResultNotFoundException e) {
            throw new MisaRiaQueueManagerTaskResultNotFoundException("can not find task result caused by:", e);
        }
    }

    @Override
    public void saveTaskResult(String taskId, byte[] result) throws MisaRiaQueueManagerException {
        try {
            // Stores the raw result bytes only; the task status is not changed here.
            this.misaRiaQueueAbstractStorage.saveTaskResult(taskId, result);
        } catch (MisaRiaQueueAbstractStorageException e) {
            throw new MisaRiaQueueManagerException("an error occurred during saving task result caused by:", e);
        }
    }

    @Override
    public void removeAllTaskInformation(String taskId) throws MisaRiaQueueManagerException {
        try {
            // The publish methods call the storage method directly when giving up on a task, and
            // the all-subscribers path also calls it after a successful send.
            this.misaRiaQueueAbstractStorage.removeAllTaskInformation(taskId);
        } catch (MisaRiaQueueAbstractStorageException e) {
            throw new MisaRiaQueueManagerException("an error occurred during removing all task information caused by:", e);
        }
    }

    /**
     * Handles a task whose execution failed. A trace containing exceptionStringToRepeat requeues
     * the task up to maxAcceptExceptionAmount times, any other non-null trace stores the error as
     * the result at once, and a null trace changes nothing.
     */
    @Override
    public void handleTaskExecuteException(String taskId, String stackTrace) throws MisaRiaQueueManagerException {
        if (stackTrace != null && stackTrace.contains(exceptionStringToRepeat)) {
            try {
                MisaRiaQueueTaskStatus misaRiaQueueTaskStatus = this.misaRiaQueueAbstractStorage.getQueueStatus(taskId);
                // Example with maxAcceptExceptionAmount 2: counters 0 and 1 each lead to a requeue
                // that raises the counter to 1 and then 2; at 2 the else branch stores the error
                // instead.
                if (misaRiaQueueTaskStatus.getCurrentAcceptExceptionCounter() < this.maxAcceptExceptionAmount) {
                    // The input is read from its executing mark before the mark is removed,
                    // because backTask needs that input to put the task back.
                    MisaRiaQueueTaskInput misaRiaQueueTaskInput = this.misaRiaQueueAbstractStorage.getMarkedAsExecutingTask(taskId);
                    this.misaRiaQueueAbstractStorage.removeMarkedAsExecutingTask(taskId);
                    misaRiaQueueTaskStatus.incrementCurrentAcceptExceptionCounter();
                    // This retry state is dispatched again only by
                    // publishToFirstAvailableSubscriber; the all-subscribers path puts such a task
                    // back without sending it.
                    misaRiaQueueTaskStatus.setMisaRiaQueueTaskStatusType(MisaRiaQueueTaskState.TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_EXECUTE_EXCEPTION);
                    // The status is saved before the input returns to the queue, so a loop that
                    // picks the task up right away reads the retry state.
                    this.misaRiaQueueAbstractStorage.saveTaskStatus(taskId, misaRiaQueueTaskStatus);
                    this.misaRiaQueueAbstractStorage.backTask(taskId, misaRiaQueueTaskInput);
                } else {
                    /** save error as result, remove task from marked as executing list and set TASK_FINISHED_WITH_EXCEPTION_RESULT status*/
                    try {
                        // The trace is wrapped in a new Exception and serialized by
                        // MisaRiaQueueUtil into the byte form stored as a task result.
                        byte[] parameter = MisaRiaQueueUtil.getStackTraceAsSerializedOutputParameter(
                                new Exception(
                                        "an error back from service caused by:"
                                                + stackTrace
                                )
                        );
                        this.misaRiaQueueAbstractStorage.saveTaskResult(taskId, parameter);
                    } catch (MisaRiaQueueUtilException e) {
                        throw new MisaRiaQueueManagerException("an error occurred during getting stack trace as serialized output parameter caused by:", e);
                    }
                    this.misaRiaQueueAbstractStorage.removeMarkedAsExecutingTask(taskId);
                    misaRiaQueueTaskStatus.setMisaRiaQueueTaskStatusType(MisaRiaQueueTaskState.TASK_FINISHED_WITH_EXCEPTION_RESULT);
                    this.misaRiaQueueAbstractStorage.saveTaskStatus(taskId, misaRiaQueueTaskStatus);
                    if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        this.misaRiaLogger.log(1, LogMode.DEBUG, "maxAcceptExceptionAmount has reached for task id:" + taskId);
                    }
                }
            } catch (MisaRiaQueueAbstractStorageException | MisaRiaQueueAbstractStorageTaskStatusNotFoundException e) {
                throw new MisaRiaQueueManagerException("an unexpected error occurred during getting status for task id:" + taskId + " caused by:", e);
            }
        } else if (stackTrace != null) {
            try {
                this.misaRiaQueueAbstractStorage.removeMarkedAsExecutingTask(taskId);
                try {
                    byte[] parameter = MisaRiaQueueUtil.getStackTraceAsSerializedOutputParameter(
                            new Exception(
                                    "an error back from service caused by:"
                                            + stackTrace
                            )
                    );
                    this.misaRiaQueueAbstractStorage.saveTaskResult(taskId, parameter);
                } catch (MisaRiaQueueUtilException e) {
                    throw new MisaRiaQueueManagerException("an error occurred during getting stack trace as serialized output parameter caused by:", e);
                }
                // The status is read only after the result is saved; if it is missing, the
                // wrapping exception below is thrown with the result already stored.
                MisaRiaQueueTaskStatus misaRiaQueueTaskStatus = this.misaRiaQueueAbstractStorage.getQueueStatus(taskId);
                misaRiaQueueTaskStatus.setMisaRiaQueueTaskStatusType(MisaRiaQueueTaskState.TASK_FINISHED_WITH_EXCEPTION_RESULT);
                this.misaRiaQueueAbstractStorage.saveTaskStatus(taskId, misaRiaQueueTaskStatus);
            } catch (MisaRiaQueueAbstractStorageException | MisaRiaQueueAbstractStorageTaskStatusNotFoundException e) {
                throw new MisaRiaQueueManagerException("an unexpected error occurred removing all task information task id:" + taskId + " caused by:", e);
            }
        }
    }

    /**
     * Raw Callable run on executorServiceForTasks, one for each reserved input; it picks the
     * publish method from the input's storage task type and returns null.
     */
    class TaskCallable implements Callable {

        private MisaRiaQueueTaskInput misaRiaQueueTaskInput;

        public TaskCallable(MisaRiaQueueTaskInput misaRiaQueueTaskInput) {
            this.misaRiaQueueTaskInput = misaRiaQueueTaskInput;
        }

        @Override
        public Void call() throws Exception {
            switch (misaRiaQueueTaskInput.getMisaRiaQueueTaskType()) {
                case TO_FIRST_AVAILABLE_SUBSCRIBER:
                    publishToFirstAvailableSubscriber(misaRiaQueueTaskInput);
                    break;
                case TO_ALL_AVAILABLE_SUBSCRIBERS:
                    publishToAllAvailableSubscribers(misaRiaQueueTaskInput);
                    break;
                // Any other task type returns without sending the input or putting it back.
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Sends one task to a single subscriber by wrapping the original call in a startExecuteTask
     * request to the task's microservice. The steps are: mark as executing, read the status, check
     * the send limit, check the age, check the state, then delegate or put the input back. Every
     * Throwable is caught at the end, so nothing propagates to the task pool.
     */
    private void publishToFirstAvailableSubscriber(MisaRiaQueueTaskInput misaRiaQueueTaskInput) {
        String taskId = null;
        try {
            taskId = misaRiaQueueTaskInput.getTaskId();
            MisaRiaQueueTaskStatus misaRiaQueueTaskStatus;
            try {
                // Marking comes first, so that handleTaskExecuteException can later read the input
                // back through getMarkedAsExecutingTask.
                this.misaRiaQueueAbstractStorage.markAsExecutingTask(taskId, misaRiaQueueTaskInput);
                misaRiaQueueTaskStatus = null;
            } catch (MisaRiaQueueAbstractStorageException e) {
                this.misaRiaLogger.log(
                        2,
                        LogMode.ERROR,
                        " an error occurred during marking as executing task:" + taskId + " caused by:",
                        e
                );
                //marking as executing failed, so the task goes back to the queue
                try {
                    this.misaRiaQueueAbstractStorage.backTask(taskId, misaRiaQueueTaskInput);
                } catch (MisaRiaQueueAbstractStorageException e1) {
                    this.misaRiaLogger.log(
                            22,
                            LogMode.ERROR,
                            " an error occurred during backing task:" + taskId + " caused by:",
                            e1
                    );
                    return;
                }
                return;
            }
            try {
                misaRiaQueueTaskStatus = this.misaRiaQueueAbstractStorage.getQueueStatus(taskId);
            } catch (MisaRiaQueueAbstractStorageTaskStatusNotFoundException e) {
                this.misaRiaLogger.log(
                        23,
                        LogMode.ERROR,
                        "can not get task:" + taskId + " status caused by:",
                        e
                );
                return;
            }
            //give up on the task after too many failed send attempts
            if (misaRiaQueueTaskStatus.getCurrentSendProbeCounter() > this.maxSendProbeAmount) {
                this.misaRiaQueueAbstractStorage.removeAllTaskInformation(taskId);
                if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    this.misaRiaLogger.log(
                            24,
                            LogMode.DEBUG,
                            "successfully removed all task information caused by variable 'maxSendProbeAmount':" + maxSendProbeAmount + " has reached for task id:" + taskId
                    );
                }
                return;
            }
            long currentTimeInMillis = System.currentTimeMillis();
            // Example: put time 10,000 ms, now 10,400 ms and delay 1,000 ms give 400 < 1,000, so
            // the input goes back and is tried again on a later poll.
            if (currentTimeInMillis - misaRiaQueueTaskStatus.getPutTimeInMillis() < this.delaySendProcessTaskToExecuteInMillis) {
                this.misaRiaQueueAbstractStorage.backTask(taskId, misaRiaQueueTaskInput);
                return;
            } else {
                MisaRiaQueueTaskState misaRiaQueueTaskState = misaRiaQueueTaskStatus.getMisaRiaQueueTaskStatusType();
                // Both retry states are accepted along with the ready state, so tasks requeued
                // after send failures and after execute failures are both sent again.
                if (misaRiaQueueTaskState != null && (
                        misaRiaQueueTaskState.equals(MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE_COMMIT)
                                || misaRiaQueueTaskState.equals(MisaRiaQueueTaskState.TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_SEND_EXCEPTION)
                                || misaRiaQueueTaskState.equals(MisaRiaQueueTaskState.TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_EXECUTE_EXCEPTION)
                )) {
                    // The caller's context is copied field by field from the original request; the
                    // outer request keeps only the session id, request id and server name from it.
                    String sessionId = misaRiaQueueTaskInput.getMisaRiaInputParameter().getSessionId();
                    String requestId = misaRiaQueueTaskInput.getMisaRiaInputParameter().getRequestId();
                    String clientApplicationName = misaRiaQueueTaskInput.getMisaRiaInputParameter().getClientApplicationName();
                    String ip = misaRiaQueueTaskInput.getMisaRiaInputParameter().getIp();
                    Locale locale = misaRiaQueueTaskInput.getMisaRiaInputParameter().getLocale();
                    String[] privilegeNames = misaRiaQueueTaskInput.getMisaRiaInputParameter().getPrivilegeNames();
                    String userName = misaRiaQueueTaskInput.getMisaRiaInputParameter().getUser();
                    Object transactionObject = misaRiaQueueTaskInput.getMisaRiaInputParameter().getTransactionObject();
                    Object contextObject = misaRiaQueueTaskInput.getMisaRiaInputParameter().getContextObject();
                    String serverName = misaRiaQueueTaskInput.getMisaRiaInputParameter().getServerName();
                    // The outer request targets startExecuteTask on the microservice named by the
                    // task, not the task's own service and method.
                    MisaRiaInputParameter misaRiaInputParameter = new MisaRiaInputParameter();
                    misaRiaInputParameter.setMethodName("startExecuteTask");
                    misaRiaInputParameter.setApplicationName(misaRiaQueueTaskInput.getMicroserviceName());
                    misaRiaInputParameter.setRequestId(requestId);
                    misaRiaInputParameter.setSessionId(sessionId);
                    misaRiaInputParameter.setServerName(serverName);
                    // The inner request describes the real call: the original caller context plus
                    // the task's service and method names.
                    MisaRiaInputParameter innerMisaRiaInputParameterToExecuteOnProperService = new MisaRiaInputParameter();
                    innerMisaRiaInputParameterToExecuteOnProperService.setSessionId(sessionId);
                    innerMisaRiaInputParameterToExecuteOnProperService.setRequestId(requestId);
                    innerMisaRiaInputParameterToExecuteOnProperService.setClientApplicationName(clientApplicationName);
                    innerMisaRiaInputParameterToExecuteOnProperService.setIp(ip);
                    innerMisaRiaInputParameterToExecuteOnProperService.setLocale(locale);
                    innerMisaRiaInputParameterToExecuteOnProperService.setPrivilegeNames(privilegeNames);
                    innerMisaRiaInputParameterToExecuteOnProperService.setUser(userName);
                    innerMisaRiaInputParameterToExecuteOnProperService.setTransactionObject(transactionObject);
                    innerMisaRiaInputParameterToExecuteOnProperService.setContextObject(contextObject);
                    innerMisaRiaInputParameterToExecuteOnProperService.setServerName(serverName);
                    innerMisaRiaInputParameterToExecuteOnProperService.setServiceName(misaRiaQueueTaskInput.getServiceName());
                    innerMisaRiaInputParameterToExecuteOnProperService.setMethodName(misaRiaQueueTaskInput.getMethodName());
                    // Copies each byte[] into an Object[] of the same length, so three inputs give
                    // three args; the byte arrays themselves are shared, not copied. With null
                    // input no param array is set.
                    if (misaRiaQueueTaskInput.getInput() != null) {
                        int length = misaRiaQueueTaskInput.getInput().length;
                        byte[][] input = misaRiaQueueTaskInput.getInput();
                        Object[] args = new Object[length];
                        for (int j = 0; j < length; j++) {
                            args[j] = input[j];
                        }
                        innerMisaRiaInputParameterToExecuteOnProperService.setParamArray(args);
                    }
                    // The inner request travels inside the outer request's map under this key.
                    misaRiaInputParameter.addToMap(
                            MisaRiaQueueKey.INNER_MISARIA_INPUT_PARAMETER_TO_EXECUTE_ON_PROPER_SERVICE,
                            innerMisaRiaInputParameterToExecuteOnProperService
                    );
                    // These three entries name where the result should go: this microservice's
                    // configured name, returnServiceName and the method putTaskResult.
                    misaRiaInputParameter.addToMap(
                            MisaRiaQueueKey.RESULT_MICROSERVICE_NAME,
                            MisaRiaMicroserviceContainer.getInstance().getMisaRiaMicroserviceConfiguration().getMicroserviceName()
                    );
                    misaRiaInputParameter.addToMap(
                            MisaRiaQueueKey.RESULT_SERVICE_NAME,
                            this.returnServiceName
                    );
                    misaRiaInputParameter.addToMap(
                            MisaRiaQueueKey.RESULT_METHOD_NAME,
                            "putTaskResult"
                    );
                    // The queue name and task id identify this queue and this task in the sent
                    // request.
                    misaRiaInputParameter.addToMap(
                            MisaRiaQueueKey.QUEUE_NAME,
                            this.queueName
                    );
                    misaRiaInputParameter.addToMap(
                            MisaRiaQueueKey.TASK_ID,
                            taskId
                    );
                    try {
                        // TASK_SEND is saved before delegating, and it is not a dispatchable
                        // state, so if this input is picked up again it is only put back.
                        misaRiaQueueTaskStatus.setMisaRiaQueueTaskStatusType(MisaRiaQueueTaskState.TASK_SEND);
                        this.misaRiaQueueAbstractStorage.saveTaskStatus(taskId, misaRiaQueueTaskStatus);
                        // On success the status stays TASK_SEND and no task information is removed
                        // here.
                        misaRiaDelegator.delegate(misaRiaInputParameter);
                        if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                            this.misaRiaLogger.log(
                                    25,
                                    LogMode.DEBUG,
                                    "successfully send task id:" + taskId + " to execute on microservice:" + misaRiaQueueTaskInput.getMicroserviceName()
                                            + ", service:" + misaRiaQueueTaskInput.getServiceName()
                                            + " an method:" + misaRiaQueueTaskInput.getMethodName()
                            );
                        }
                    } catch (Exception e) {
                        this.misaRiaLogger.log(
                                26,
                                LogMode.ERROR,
                                "an error occurred during send task:" + taskId + " to execute (task will return to queue) caused by:",
                                e
                        );
                        // The raised counter feeds the maxSendProbeAmount check the next time the
                        // input is picked up.
                        misaRiaQueueTaskStatus.incrementCurrentSendProbeCounter();
                        misaRiaQueueTaskStatus.setMisaRiaQueueTaskStatusType(MisaRiaQueueTaskState.TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_SEND_EXCEPTION);
                        this.misaRiaQueueAbstractStorage.backTask(taskId, misaRiaQueueTaskInput);
                        this.misaRiaQueueAbstractStorage.saveTaskStatus(taskId, misaRiaQueueTaskStatus);
                    }
                } else {
                    // States other than the three above, such as TASK_NEW or TASK_SEND, put the
                    // input back unsent.
                    this.misaRiaQueueAbstractStorage.backTask(taskId, misaRiaQueueTaskInput);
                    if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        this.misaRiaLogger.log(27, LogMode.DEBUG, "back task id:" + taskId + " to execute again");
                    }
                }
            }
        } catch (final Throwable th) {
            this.misaRiaLogger.log(
                    28,
                    LogMode.ERROR,
                    "an unexpected error occurred during sending task id:" + taskId + " caused by:",
                    th
            );
        }
    }

    /**
     * Runs the same mark, limit, age and state checks as publishToFirstAvailableSubscriber. The
     * request goes to startExecuteTaskOnAllAvailableSubscribers, carries no result routing, and a
     * successful send removes all task information at once.
     */
    private void publishToAllAvailableSubscribers(MisaRiaQueueTaskInput misaRiaQueueTaskInput) {
        String taskId = null;
        try {
            taskId = misaRiaQueueTaskInput.getTaskId();
            MisaRiaQueueTaskStatus misaRiaQueueTaskStatus;
            try {
                this.misaRiaQueueAbstractStorage.markAsExecutingTask(taskId, misaRiaQueueTaskInput);
                misaRiaQueueTaskStatus = null;
            } catch (MisaRiaQueueAbstractStorageException e) {
                this.misaRiaLogger.log(
                        3,
                        LogMode.ERROR,
                        " an error occurred during marking as executing task:" + taskId + " caused by:",
                        e
                );
                //marking as executing failed, so the task goes back to the queue
                try {
                    this.misaRiaQueueAbstractStorage.backTask(taskId, misaRiaQueueTaskInput);
                } catch (MisaRiaQueueAbstractStorageException e1) {
                    this.misaRiaLogger.log(
                            32,
                            LogMode.ERROR,
                            " an error occurred during backing task:" + taskId + " caused by:",
                            e1
                    );
                    return;

                }
                return;
            }
            try {
                misaRiaQueueTaskStatus = this.misaRiaQueueAbstractStorage.getQueueStatus(taskId);
            } catch (MisaRiaQueueAbstractStorageTaskStatusNotFoundException e) {
                this.misaRiaLogger.log(
                        33,
                        LogMode.ERROR,
                        "can not get task:" + taskId + " status caused by:",
                        e
                );
                return;
            }
            //give up on the task after too many failed send attempts
            if (misaRiaQueueTaskStatus.getCurrentSendProbeCounter() > this.maxSendProbeAmount) {
                this.misaRiaQueueAbstractStorage.removeAllTaskInformation(taskId);
                if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    this.misaRiaLogger.log(
                            34,
                            LogMode.DEBUG,
                            "successfully removed all task information caused by variable 'maxSendProbeAmount':" + maxSendProbeAmount + " has reached for task id:" + taskId
                    );
                }
                return;
            }
            long currentTimeInMillis = System.currentTimeMillis();
            // Same age check as in the first-available path, measured from the status put time.
            if (currentTimeInMillis - misaRiaQueueTaskStatus.getPutTimeInMillis() < this.delaySendProcessTaskToExecuteInMillis) {
                this.misaRiaQueueAbstractStorage.backTask(taskId, misaRiaQueueTaskInput);
                return;
            } else {
                MisaRiaQueueTaskState misaRiaQueueTaskState = misaRiaQueueTaskStatus.getMisaRiaQueueTaskStatusType();
                // Here TASK_READY_TO_EXECUTE_COMMIT and the send-exception retry state are
                // dispatched. Any other state sends the task back without a send.
                if (misaRiaQueueTaskState != null && (
                        misaRiaQueueTaskState.equals(MisaRiaQueueTaskState.TASK_READY_TO_EXECUTE_COMMIT)
                                || misaRiaQueueTaskState.equals(MisaRiaQueueTaskState.TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_SEND_EXCEPTION)
                )) {
                    String sessionId = misaRiaQueueTaskInput.getMisaRiaInputParameter().getSessionId();
                    String requestId = misaRiaQueueTaskInput.getMisaRiaInputParameter().getRequestId();
                    String clientApplicationName = misaRiaQueueTaskInput.getMisaRiaInputParameter().getClientApplicationName();
                    String ip = misaRiaQueueTaskInput.getMisaRiaInputParameter().getIp();
                    Locale locale = misaRiaQueueTaskInput.getMisaRiaInputParameter().getLocale();
                    String[] privilegeNames = misaRiaQueueTaskInput.getMisaRiaInputParameter().getPrivilegeNames();
                    String userName = misaRiaQueueTaskInput.getMisaRiaInputParameter().getUser();
                    Object transactionObject = misaRiaQueueTaskInput.getMisaRiaInputParameter().getTransactionObject();
                    Object contextObject = misaRiaQueueTaskInput.getMisaRiaInputParameter().getContextObject();
                    String serverName = misaRiaQueueTaskInput.getMisaRiaInputParameter().getServerName();
                    MisaRiaInputParameter misaRiaInputParameter = new MisaRiaInputParameter();
                    // Only the inner request and the task id go into the map; no result
                    // microservice, service, method or queue name is added.
                    misaRiaInputParameter.setMethodName("startExecuteTaskOnAllAvailableSubscribers");
                    misaRiaInputParameter.setApplicationName(misaRiaQueueTaskInput.getMicroserviceName());
                    misaRiaInputParameter.setRequestId(requestId);
                    misaRiaInputParameter.setSessionId(sessionId);
                    misaRiaInputParameter.setServerName(serverName);
                    MisaRiaInputParameter innerMisaRiaInputParameterToExecuteOnProperService = new MisaRiaInputParameter();
                    innerMisaRiaInputParameterToExecuteOnProperService.setSessionId(sessionId);
                    innerMisaRiaInputParameterToExecuteOnProperService.setRequestId(requestId);
                    innerMisaRiaInputParameterToExecuteOnProperService.setClientApplicationName(clientApplicationName);
                    innerMisaRiaInputParameterToExecuteOnProperService.setIp(ip);
                    innerMisaRiaInputParameterToExecuteOnProperService.setLocale(locale);
                    innerMisaRiaInputParameterToExecuteOnProperService.setPrivilegeNames(privilegeNames);
                    innerMisaRiaInputParameterToExecuteOnProperService.setUser(userName);
                    innerMisaRiaInputParameterToExecuteOnProperService.setTransactionObject(transactionObject);
                    innerMisaRiaInputParameterToExecuteOnProperService.setContextObject(contextObject);
                    innerMisaRiaInputParameterToExecuteOnProperService.setServerName(serverName);
                    innerMisaRiaInputParameterToExecuteOnProperService.setServiceName(misaRiaQueueTaskInput.getServiceName());
                    innerMisaRiaInputParameterToExecuteOnProperService.setMethodName(misaRiaQueueTaskInput.getMethodName());
                    if (misaRiaQueueTaskInput.getInput() != null) {
                        int length = misaRiaQueueTaskInput.getInput().length;
                        byte[][] input = misaRiaQueueTaskInput.getInput();
                        Object[] args = new Object[length];
                        for (int j = 0; j < length; j++) {
                            args[j] = input[j];
                        }
                        innerMisaRiaInputParameterToExecuteOnProperService.setParamArray(args);
                    }
                    misaRiaInputParameter.addToMap(
                            MisaRiaQueueKey.INNER_MISARIA_INPUT_PARAMETER_TO_EXECUTE_ON_PROPER_SERVICE,
                            innerMisaRiaInputParameterToExecuteOnProperService
                    );
                    misaRiaInputParameter.addToMap(
                            MisaRiaQueueKey.TASK_ID,
                            taskId
                    );
                    try {
                        misaRiaQueueTaskStatus.setMisaRiaQueueTaskStatusType(MisaRiaQueueTaskState.TASK_SEND);
                        this.misaRiaQueueAbstractStorage.saveTaskStatus(taskId, misaRiaQueueTaskStatus);
                        misaRiaDelegator.delegate(misaRiaInputParameter);
                        // Removed right after a successful delegate, whereas the first-available
                        // path keeps the task information after sending.
                        this.misaRiaQueueAbstractStorage.removeAllTaskInformation(taskId);
                        if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                            this.misaRiaLogger.log(
                                    35,
                                    LogMode.DEBUG,
                                    "successfully send task id:" + taskId + " to execute on microservice:" + misaRiaQueueTaskInput.getMicroserviceName()
                                            + ", service:" + misaRiaQueueTaskInput.getServiceName()
                                            + " an method:" + misaRiaQueueTaskInput.getMethodName()
                            );
                        }
                    } catch (Throwable th) {
                        this.misaRiaLogger.log(
                                36,
                                LogMode.ERROR,
                                "an error occurred during send task:" + taskId + " to execute (task will return to queue) caused by:",
                                th
                        );
                        misaRiaQueueTaskStatus.incrementCurrentSendProbeCounter();
                        misaRiaQueueTaskStatus.setMisaRiaQueueTaskStatusType(MisaRiaQueueTaskState.TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_SEND_EXCEPTION);
                        this.misaRiaQueueAbstractStorage.backTask(taskId, misaRiaQueueTaskInput);
                        this.misaRiaQueueAbstractStorage.saveTaskStatus(taskId, misaRiaQueueTaskStatus);
                    }
                } else {
                    // TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_EXECUTE_EXCEPTION also ends up
                    // here, so an execute retry of this task type is put back unsent.
                    this.misaRiaQueueAbstractStorage.backTask(taskId, misaRiaQueueTaskInput);
                    if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        this.misaRiaLogger.log(37, LogMode.DEBUG, "back task id:" + taskId + " to execute again");
                    }
                }
            }
        } catch (final Throwable th) {
            this.misaRiaLogger.log(
                    38,
                    LogMode.ERROR,
                    "an unexpected error occurred during sending task id:" + taskId + " caused by:",
                    th
            );
        }
    }
}
