/*
 * Declares the queue service's remote operations; each names the queue as well as the task id, so
 * one service fronts several queues. The put methods hand back the task id that every later call
 * takes, and only putTaskInput leads to a readable result. A finished task is reported back
 * through putTaskResult or putTaskResultAsException. The caller polls getTaskStatusType, reads
 * getTaskResult, then frees the entry with removeAllTaskInformation. Every method also throws
 * plain Exception, so callers must catch Exception in general, not only the specific types.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue;

import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueManagerServiceException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.exception.MisaRiaQueueTaskStatusTypeNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;

/**
 * The remote service of the queue microservice. A caller puts a call to a service method of
 * another microservice on a named queue and gets a task id; the queue runs the call there and
 * keeps its result, which the caller reads by the task id. The arguments must already be
 * serialized (each a byte[]), as the queue delegator sends them.
 */
public interface MisaRiaQueueManagerService {

    /**
     * Puts a call for the first available subscriber; its result is kept.
     *
     * @return the task id
     */
    String putTaskInput(String queueName, String microserviceName, String serviceName, String methodName,
                        Object[] args) throws MisaRiaQueueManagerServiceException, Exception;

    /**
     * Puts a call for every available subscriber; no result is kept.
     *
     * @return the task id
     */
    String publishTaskToAllSubscribers(String queueName, String microserviceName, String serviceName, String methodName,
                                       Object[] args) throws MisaRiaQueueManagerServiceException, Exception;

    /**
     * Overwrites the state of the task; the queue name picks which queue's storage is changed.
     */
    void setTaskStatusType(String taskId, String queueName, MisaRiaQueueTaskState misaRiaQueueTaskState) throws MisaRiaQueueManagerServiceException, Exception;

    /**
     * Not found is its own checked type, so a caller can tell a missing status from a service
     * failure.
     */
    MisaRiaQueueTaskState getTaskStatusType(String taskId, String queueName) throws MisaRiaQueueTaskStatusTypeNotFoundException, Exception;

    /**
     * Drops the task's stored data on that queue; a caller that needs the result should read it
     * first.
     */
    void removeAllTaskInformation(String taskId, String queueName) throws MisaRiaQueueManagerServiceException, Exception;

    /**
     * The result of a task: a serialized MisaRiaOutputParameter of the executed call.
     */
    <T> T getTaskResult(String taskId, String queueName) throws MisaRiaQueueResultNotFoundException, Exception;

    /**
     * Stores the serialized result of an executed task; a null result is ignored.
     */
    void putTaskResult(String taskId, String queueName, byte[] result) throws MisaRiaQueueManagerServiceException, Exception;

    /**
     * Reports that the execution of a task failed with the given error.
     */
    void putTaskResultAsException(String taskId, String queueName, MisaRiaExceptionModel misaRiaExceptionModel) throws MisaRiaQueueManagerServiceException, Exception;
}
