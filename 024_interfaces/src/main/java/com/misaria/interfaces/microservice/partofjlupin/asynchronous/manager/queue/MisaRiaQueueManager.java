/*
 * Declares a queue manager's lifecycle (start, stop and isStarted) beside per-task operations that
 * all key on the string id that saveTask returns. A task goes in through saveTask with its target
 * names, serialized arguments and caller parameter. Its state is then read and changed with
 * getTaskStatus and setTaskStatus, and its output is stored and read with saveTaskResult and
 * getTaskResult. removeAllTaskInformation drops everything about it. Lookups that find nothing
 * throw their own not-found exceptions rather than MisaRiaQueueManagerException, so a caller can
 * tell a missing entry from a failure.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception.MisaRiaQueueManagerException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception.MisaRiaQueueManagerTaskResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.exception.MisaRiaQueueManagerTaskStatusNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.task.type.MisaRiaQueueManagerTaskType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;

/**
 * Runs one queue: stores tasks in its storage, sends the ready ones to their microservices,
 * keeps their statuses and results, and retries a task whose execution failed with a
 * repeatable error.
 */
public interface MisaRiaQueueManager {

    boolean isStarted();

    void start() throws MisaRiaQueueManagerException;

    void stop() throws MisaRiaQueueManagerException;

    /**
     * Stores a new task with the state TASK_NEW.
     *
     * @return the id of the task
     */
    String saveTask(MisaRiaQueueManagerTaskType misaRiaQueueManagerTaskType, String microserviceName, String serviceName,
                    String methodName, byte[][] input, MisaRiaInputParameter sourceMisaRiaInputParameter) throws MisaRiaQueueManagerException;

    /**
     * State values are the storage-level MisaRiaQueueTaskState, so manager and storage share one
     * set of states.
     */
    void setTaskStatus(String taskId, MisaRiaQueueTaskState misaRiaQueueTaskState) throws MisaRiaQueueManagerException;

    MisaRiaQueueTaskState getTaskStatus(String taskId) throws MisaRiaQueueManagerTaskStatusNotFoundException;

    byte[] getTaskResult(String taskId) throws MisaRiaQueueManagerTaskResultNotFoundException;

    /**
     * Keyed by the same task id; getTaskResult reads back what is stored here.
     */
    void saveTaskResult(String taskId, byte[] result) throws MisaRiaQueueManagerException;

    void removeAllTaskInformation(String taskId) throws MisaRiaQueueManagerException;

    /**
     * Handles a task whose execution failed with the given stack trace: puts it back on the
     * queue when the error is repeatable and retries are left, else stores the error as its
     * result.
     */
    void handleTaskExecuteException(String taskId, String stackTrace) throws MisaRiaQueueManagerException;
}
