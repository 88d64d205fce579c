/*
 * Polls a queue service for the outcome of submitted tasks, one pooled thread per waiting task,
 * and hands each outcome to a reactive function. start builds the pool,
 * registerFunctionOnTaskResult submits a polling job, and stop ends the waiting. The running flag
 * and the executor are the shared state, and all three methods lock on the manager. A job keeps
 * asking for the task's status until it reaches a finished state or its deadline passes. It then
 * fetches the result, deserializes it if it is bytes, unwraps a service output, and calls
 * onSuccess or onError exactly once.
 */
package com.misaria.impl.client.util.queue.manager;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.client.util.queue.exception.MisaRiaClientQueueUtilException;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.function.MisaRiaQueueReactiveFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.MisaRiaQueueManagerService;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Waits for the results of queued tasks on a pool of threads. Each registered task is polled
 * (its status, every waitTimeBetweenCheckingResultInMillis) until it finishes or its wait runs out;
 * then the function gets the returned value or the error. Results are deserialized with the system
 * container's serializer, or FST when there is none.
 */
public class MisaRiaClientQueueResultManager {

    /**
     * Only these states end the polling. Any other state, or a null status, means another check
     * after the interval.
     */
    private static final Set<MisaRiaQueueTaskState> FINISHED_STATES = EnumSet.of(
            MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT,
            MisaRiaQueueTaskState.TASK_FINISHED_WITH_NO_RESULT,
            MisaRiaQueueTaskState.TASK_FINISHED_WITH_RESULT_COMMIT,
            MisaRiaQueueTaskState.TASK_FINISHED_WITH_NO_RESULT_COMMIT,
            MisaRiaQueueTaskState.TASK_FINISHED_WITH_EXCEPTION_RESULT);

    private final String queueName;
    private final Integer threads;
    private final Integer waitTimeBetweenCheckingResultInMillis;
    private final Long waitForTaskResultInMillis;
    private final MisaRiaQueueManagerService misaRiaQueueManagerService;
    private final MisaRiaLogger misaRiaLogger;

    /**
     * Null until start and again after stop. The pool has a fixed size of threads, and each
     * waiting task holds one thread for its whole wait, so further registrations queue behind
     * them.
     */
    private ExecutorService executorService;
    /**
     * Volatile so that polling threads see stop at once and leave their loop.
     */
    private volatile boolean running = false;

    public MisaRiaClientQueueResultManager(String queueName, Integer threads, Integer waitTimeBetweenCheckingResultInMillis,
                                          Long waitForTaskResultInMillis, MisaRiaQueueManagerService misaRiaQueueManagerService,
                                          MisaRiaLogger misaRiaLogger) {
        this.queueName = queueName;
        this.threads = threads;
        this.waitTimeBetweenCheckingResultInMillis = waitTimeBetweenCheckingResultInMillis;
        this.waitForTaskResultInMillis = waitForTaskResultInMillis;
        this.misaRiaQueueManagerService = misaRiaQueueManagerService;
        this.misaRiaLogger = misaRiaLogger;
    }

    /**
     * A second call while running does nothing, so the existing pool and its waiting jobs are
     * kept.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        // Daemon threads, so waiting jobs never keep the JVM alive.
        executorService = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "misaria-client-queue-result-" + queueName);
            thread.setDaemon(true);
            return thread;
        });
        running = true;
    }

    /**
     * Stops waiting; every function still waiting gets onError.
     */
    public synchronized void stop() {
        // Cleared first: jobs returned by shutdownNow are then run on this thread, find running
        // false, skip the loop, and report the stopped error. Jobs already polling are
        // interrupted, which breaks their sleep.
        running = false;
        if (executorService != null) {
            // Jobs that never started still reach onError here rather than being dropped.
            for (Runnable pending : executorService.shutdownNow()) {
                pending.run();
            }
            executorService = null;
        }
    }

    /**
     * Uses the manager's default wait.
     */
    public void registerFunctionOnTaskResult(String taskId, MisaRiaQueueReactiveFunction misaRiaQueueReactiveFunction) {
        registerFunctionOnTaskResult(taskId, waitForTaskResultInMillis, misaRiaQueueReactiveFunction);
    }

    /**
     * Synchronized with stop, so a job cannot be submitted to an executor that stop is nulling.
     */
    public synchronized void registerFunctionOnTaskResult(final String taskId, Long waitForTaskResultInMillis,
                                                          final MisaRiaQueueReactiveFunction misaRiaQueueReactiveFunction) {
        if (!running) {
            throw new IllegalStateException("result manager of queue:" + queueName + " is not running, invoke start() method first");
        }
        // A null argument falls back to the manager's default wait.
        final long waitInMillis = waitForTaskResultInMillis != null ? waitForTaskResultInMillis : this.waitForTaskResultInMillis;
        // The deadline counts from registration, not from when a pool thread picks the job up. A
        // job that waited in the pool's queue past its deadline gets one status check and then the
        // timeout error.
        final long deadline = System.currentTimeMillis() + waitInMillis;
        executorService.submit(() -> waitForResult(taskId, waitInMillis, deadline, misaRiaQueueReactiveFunction));
    }

    /**
     * Each check asks for the status before testing the deadline. With a wait of 5000 and an
     * interval of 1000, checks run at about 0, 1000, …, 5000, and the timeout follows only if the
     * check at 5000 also fails to find a finished state.
     */
    private void waitForResult(String taskId, long waitInMillis, long deadline, MisaRiaQueueReactiveFunction function) {
        // Status or result calls that throw are retried until the deadline. The last failure
        // becomes the cause of the timeout or stop error.
        Throwable lastError = null;
        while (running) {
            try {
                MisaRiaQueueTaskState state = misaRiaQueueManagerService.getTaskStatusType(taskId, queueName);
                if (state != null && FINISHED_STATES.contains(state)) {
                    Object result = misaRiaQueueManagerService.getTaskResult(taskId, queueName);
                    deliver(taskId, result, function);
                    return;
                }
            } catch (Exception e) {
                lastError = e;
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                callOnError(taskId, function, new MisaRiaClientQueueUtilException("result of task:" + taskId + " on queue:" + queueName
                        + " did not come within:" + waitInMillis + " milliseconds", lastError));
                return;
            }
            try {
                // The sleep is capped by the time left, so the last sleep ends on the deadline.
                // With 300 ms left and an interval of 1000, it sleeps 300.
                Thread.sleep(Math.min(remaining, waitTimeBetweenCheckingResultInMillis));
            } catch (InterruptedException e) {
                // An interrupt, as from shutdownNow, leaves the loop and ends in the stopped
                // error.
                break;
            }
        }
        callOnError(taskId, function, new MisaRiaClientQueueUtilException("result manager of queue:" + queueName
                + " was stopped before the result of task:" + taskId + " came", lastError));
    }

    /**
     * Byte results are deserialized. Other results pass unchanged, and a service output is
     * unwrapped to its result object or turned into an error.
     */
    private void deliver(String taskId, Object result, MisaRiaQueueReactiveFunction function) {
        Object value = result;
        try {
            if (result instanceof byte[]) {
                value = getSerializer().deserialize((byte[]) result);
            }
        } catch (Throwable th) {
            // A deserialization failure goes to onError and onSuccess is not called.
            callOnError(taskId, function, new MisaRiaClientQueueUtilException("can not deserialize result of task:" + taskId
                    + " on queue:" + queueName + " caused by:", th));
            return;
        }
        if (value instanceof MisaRiaOutputParameter) {
            MisaRiaOutputParameter output = (MisaRiaOutputParameter) value;
            if (output.isExecutedServiceError()) {
                callOnError(taskId, function, toThrowable(taskId, output.getMisaRiaExceptionModel()));
                return;
            }
            value = output.getResultObject();
        }
        try {
            function.onSuccess(taskId, value);
        } catch (Throwable th) {
            misaRiaLogger.log(1, LogMode.ERROR, "an error occurred in function handling result of task:" + taskId + " caused by:", th);
        }
    }

    /**
     * The service's own exception when it can be read back, else an exception carrying the remote
     * message and stack trace.
     */
    private Throwable toThrowable(String taskId, MisaRiaExceptionModel model) {
        // A service error without an exception model still reaches onError with a generic message.
        if (model == null) {
            return new MisaRiaClientQueueUtilException("task:" + taskId + " on queue:" + queueName + " ended with an error without details");
        }
        // The remote exception is read with Java object deserialization. Any failure falls through
        // to the text built from the model's code, message and stack trace.
        if (model.getThrowableAsByteArray() != null) {
            try (ObjectInputStream objectInputStream = new ObjectInputStream(new ByteArrayInputStream(model.getThrowableAsByteArray()))) {
                return (Throwable) objectInputStream.readObject();
            } catch (Throwable th) {
                // the class of the service's exception may be missing here; fall back to the text
            }
        }
        return new MisaRiaClientQueueUtilException("task:" + taskId + " on queue:" + queueName + " ended with error code:"
                + model.getErrorCode() + ", message:" + model.getErrorMessage() + ", source stack trace:" + model.getSourceStackTrace());
    }

    /**
     * Errors thrown by onError are logged at level 2, so a failing function cannot break the
     * polling thread.
     */
    private void callOnError(String taskId, MisaRiaQueueReactiveFunction function, Throwable throwable) {
        try {
            function.onError(taskId, throwable);
        } catch (Throwable th) {
            misaRiaLogger.log(2, LogMode.ERROR, "an error occurred in function handling error of task:" + taskId + " caused by:", th);
        }
    }

    /**
     * Looked up on every call, so a serializer set on the container after construction is used.
     * FST is the fallback when none is set.
     */
    private MisaRiaSerializer getSerializer() {
        MisaRiaSerializer misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
        return misaRiaSerializer != null ? misaRiaSerializer : MisaRiaFSTSerializerImpl.getInstance();
    }
}
