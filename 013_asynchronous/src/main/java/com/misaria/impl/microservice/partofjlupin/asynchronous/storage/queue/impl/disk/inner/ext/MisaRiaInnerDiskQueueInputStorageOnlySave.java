/*
 * A disk queue input storage that saves task inputs through the inherited disk logic but reports
 * no statuses and hands out no tasks. Start, stop and saving are passed straight to the parent
 * class. Both read paths are overridden to return empty collections. As a result, tasks saved
 * through this storage stay where the parent writes them, and a consumer polling this instance
 * never receives any of them.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.disk.inner.ext;

import com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.disk.inner.MisaRiaInnerDiskQueueInputStorage;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.MisaRiaQueueTaskInput;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.type.MisaRiaQueueTaskType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.MisaRiaQueueTaskStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MisaRiaInnerDiskQueueInputStorageOnlySave extends MisaRiaInnerDiskQueueInputStorage {


    /**
     * Forwards all six arguments to the parent unchanged and in the same order; their meaning and
     * checks belong to the parent constructor.
     */
    public MisaRiaInnerDiskQueueInputStorageOnlySave(Integer innerDiskQueueStorageIndex,
                                                    Integer maxTasksAmountInSingleDirectory,
                                                    Integer howOftenCheckingSubdirectoryInMillis,
                                                    Integer maxTimeToHoldNonUseDirectoriesInMilliseconds,
                                                    String rootPathWithMainServerAndQueueName,
                                                    String queueTaskIdPrefix) {
        super(innerDiskQueueStorageIndex,
              maxTasksAmountInSingleDirectory,
              howOftenCheckingSubdirectoryInMillis,
              maxTimeToHoldNonUseDirectoriesInMilliseconds,
              rootPathWithMainServerAndQueueName,
              queueTaskIdPrefix);
    }

    /**
     * Lifecycle is inherited unchanged, so this subclass adds no setup of its own.
     */
    @Override
    public void start() throws MisaRiaQueueAbstractStorageException {
        super.start();
    }

    /**
     * Stopping is handled entirely by the parent; nothing specific to save-only mode needs
     * releasing.
     */
    @Override
    public void stop() throws MisaRiaQueueAbstractStorageException {
        super.stop();
    }

    /**
     * Saving is the one path kept intact. The returned input, including its task id, is whatever
     * the parent builds and writes.
     */
    @Override
    public MisaRiaQueueTaskInput saveTaskInputDetails(MisaRiaQueueTaskType misaRiaQueueTaskType,
                                                     String microserviceName,
                                                     String serviceName,
                                                     String methodName,
                                                     byte[][] input,
                                                     MisaRiaInputParameter sourceMisaRiaInputParameter)
            throws MisaRiaQueueAbstractStorageException {

        return super.saveTaskInputDetails(misaRiaQueueTaskType, microserviceName, serviceName,
                methodName, input, sourceMisaRiaInputParameter);
    }


    /**
     * Collections.EMPTY_MAP is the shared immutable empty map, so a caller that tries to put into
     * the result gets UnsupportedOperationException.
     */
    @Override
    public Map<String, MisaRiaQueueTaskStatus> getQueueTaskStatusesMap() throws MisaRiaQueueAbstractStorageException {
        /* save-only storage - statuses are never read back */
        return Collections.EMPTY_MAP;
    }

    /**
     * The empty list is immutable and is returned on every call, so a worker loop draining this
     * storage always finds nothing to execute or reserve.
     */
    @Override
    public List getAndReservedCurrentInputTasks() throws MisaRiaQueueAbstractStorageException {
        /* save-only storage - saved tasks are never handed out */
        return Collections.emptyList();
    }
}
