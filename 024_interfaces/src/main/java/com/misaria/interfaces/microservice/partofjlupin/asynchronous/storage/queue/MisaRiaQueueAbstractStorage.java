/*
 * Defines the contract of a queue storage as an abstract base that holds the queue name and
 * inner-queue count for subclasses. A task enters through saveTaskInputDetails, which returns the
 * input carrying its generated id. getAndReservedCurrentInputTasks later hands out waiting inputs,
 * markAsExecutingTask keeps one while it runs, and backTask returns it for a retry. Statuses and
 * results are stored per task id, and getQueueTaskStatusesMap gives a snapshot to walk.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageTaskResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageTaskStatusNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.MisaRiaQueueTaskInput;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.type.MisaRiaQueueTaskType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.MisaRiaQueueTaskStatus;

import java.util.List;
import java.util.Map;

/**
 * Where one queue keeps its tasks: inputs spread over several inner queues, statuses, results,
 * and the tasks currently executing. The queue manager creates an implementation by reflection
 * through its public (String queueName, Integer innerQueuesAmount) constructor, then calls
 * start() before anything else.
 */
public abstract class MisaRiaQueueAbstractStorage {

    /**
     * Protected for subclasses; the base class only stores it.
     */
    protected String queueName;

    /**
     * Boxed and unchecked: null, zero or a negative count is stored as given, so a subclass has to
     * validate it before sizing its inner queues.
     */
    protected Integer innerQueuesAmount;

    public MisaRiaQueueAbstractStorage(String queueName, Integer innerQueuesAmount) {
        this.queueName = queueName;
        this.innerQueuesAmount = innerQueuesAmount;
    }

    public abstract void start() throws MisaRiaQueueAbstractStorageException;

    /**
     * Unlike start, declares no checked exception, so an implementation has to handle its own
     * shutdown errors.
     */
    public abstract void stop();

    /**
     * Keeps the input of a task that is being sent, so it can be handed back if its execution
     * fails and is retried.
     */
    public abstract void markAsExecutingTask(String taskId, MisaRiaQueueTaskInput misaRiaQueueTaskInput) throws MisaRiaQueueAbstractStorageException;

    /**
     * Returns the input saved by markAsExecutingTask, for example to pass to backTask when a retry
     * is due.
     */
    public abstract MisaRiaQueueTaskInput getMarkedAsExecutingTask(String taskId) throws MisaRiaQueueAbstractStorageException;

    /**
     * Clears the executing mark once a task has finished or been handed back.
     */
    public abstract void removeMarkedAsExecutingTask(String taskId) throws MisaRiaQueueAbstractStorageException;

    /**
     * Checks existence without the not-found exception that getQueueStatus throws.
     */
    public abstract boolean isTaskStatusExists(String taskId) throws MisaRiaQueueAbstractStorageException;

    /**
     * Stores a new task under a newly generated id.
     *
     * @return the stored input, carrying its task id
     */
    public abstract MisaRiaQueueTaskInput saveTaskInputDetails(MisaRiaQueueTaskType misaRiaQueueTaskType,
                                                               String microserviceName,
                                                               String serviceName,
                                                               String methodName,
                                                               byte[][] input,
                                                               MisaRiaInputParameter sourceMisaRiaInputParameter) throws MisaRiaQueueAbstractStorageException;

    /**
     * Returns a task taken by getAndReservedCurrentInputTasks to the queue, to be handed out
     * again later.
     */
    public abstract void backTask(String taskId, MisaRiaQueueTaskInput misaRiaQueueTaskInput) throws MisaRiaQueueAbstractStorageException;

    /**
     * Writes the whole status under the id, for example after its state or counters were changed.
     */
    public abstract void saveTaskStatus(String taskId, MisaRiaQueueTaskStatus misaRiaQueueTaskStatus) throws MisaRiaQueueAbstractStorageException;

    /**
     * Declares only the not-found exception, so a missing status is the one failure it reports.
     */
    public abstract MisaRiaQueueTaskStatus getQueueStatus(String taskId) throws MisaRiaQueueAbstractStorageTaskStatusNotFoundException;

    /**
     * Declares only the not-found exception, thrown when no result has been saved for the id.
     */
    public abstract byte[] getTaskResult(String taskId) throws MisaRiaQueueAbstractStorageTaskResultNotFoundException;

    /**
     * Stores the raw result bytes under the task id for getTaskResult to return.
     */
    public abstract void saveTaskResult(String taskId, byte[] result) throws MisaRiaQueueAbstractStorageException;

    /**
     * Removes the input, status, result and executing mark of a task; missing parts are skipped.
     */
    public abstract void removeAllTaskInformation(String taskId) throws MisaRiaQueueAbstractStorageException;

    /**
     * A copy of the statuses of all tasks, by task id.
     */
    public abstract Map<String, MisaRiaQueueTaskStatus> getQueueTaskStatusesMap() throws MisaRiaQueueAbstractStorageException;

    /**
     * Takes the tasks waiting in the current inner queue, so no other poll gets them, and moves
     * new tasks to the next inner queue.
     */
    public abstract List<MisaRiaQueueTaskInput> getAndReservedCurrentInputTasks() throws MisaRiaQueueAbstractStorageException;
}
