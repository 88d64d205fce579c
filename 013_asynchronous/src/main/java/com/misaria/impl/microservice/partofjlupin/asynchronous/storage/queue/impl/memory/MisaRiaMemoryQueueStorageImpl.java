/*
 * Keeps an asynchronous queue entirely in memory: task inputs sit in a ring of unbounded blocking
 * queues, and statuses, results and tasks marked as executing sit in concurrent maps keyed by task
 * id. New and returned tasks go to whichever inner queue is current.
 * getAndReservedCurrentInputTasks drains that queue and, under a fair lock, advances the current
 * pointer round robin, so new saves land in another queue while the drained batch is processed.
 * start must run before any other call because it creates every container, and stop empties them
 * without discarding them. Each task id records the server name, queue name, current inner-queue
 * index and a random hex string.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.storage.queue.impl.memory;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.MisaRiaQueueAbstractStorage;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageTaskResultNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.exception.MisaRiaQueueAbstractStorageTaskStatusNotFoundException;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.MisaRiaQueueTaskInput;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.type.MisaRiaQueueTaskType;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.MisaRiaQueueTaskStatus;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MisaRiaMemoryQueueStorageImpl extends MisaRiaQueueAbstractStorage {

    /**
     * Always one of inputStorages; only getAndReservedCurrentInputTasks reassigns it.
     */
    private LinkedBlockingQueue<MisaRiaQueueTaskInput> currentInputStorage;
    /**
     * Sized to innerQueuesAmount in start and never resized afterwards.
     */
    private LinkedBlockingQueue<MisaRiaQueueTaskInput>[] inputStorages;
    private ConcurrentHashMap<String, MisaRiaQueueTaskStatus> statusStorage;
    private ConcurrentHashMap<String, byte[]> outputStorage;

    /**
     * Holds inputs that have been marked as executing, so a task can still be looked up by id
     * after it has been drained from its input queue.
     */
    private ConcurrentHashMap<String, MisaRiaQueueTaskInput> tempStorage;

    /**
     * Index of the current inner queue. It starts at 0 to match inputStorages[0] and is also
     * copied into every new task id.
     */
    private volatile Short innerQueuesCounter = 0;

    private String mainServerName;
    /**
     * A fair lock grants waiting threads access in arrival order; it guards the drain-and-switch
     * step.
     */
    private Lock lock = new ReentrantLock(true);


    public MisaRiaMemoryQueueStorageImpl(String queueName, Integer innerQueuesAmount) {
        super(queueName, innerQueuesAmount);
        MisaRiaSystemContainer misaRiaSystemContainer=MisaRiaSystemContainer.getInstance();
        this.mainServerName=misaRiaSystemContainer.getMainServerName();

        // A null or empty server name from the system container becomes "UNKNOWN", so the first id
        // segment is never blank.
        if(this.mainServerName==null || this.mainServerName.equals("")) {
            this.mainServerName="UNKNOWN";
        }
    }

    @Override
    public void start() {
        // Forces at least two inner queues, for example 0 or 1 becomes 2. With a single queue the
        // round robin would wrap back to the queue that was just drained.
        if(this.innerQueuesAmount<=1) {
            this.innerQueuesAmount=2;
        }

        this.inputStorages=new LinkedBlockingQueue[this.innerQueuesAmount];
        for(int i=0;i<this.innerQueuesAmount;i++) {
            this.inputStorages[i]=new LinkedBlockingQueue<>();
        }

        this.currentInputStorage=this.inputStorages[0];

        this.statusStorage=new ConcurrentHashMap<>();
        this.outputStorage=new ConcurrentHashMap<>();
        this.tempStorage=new ConcurrentHashMap<>();
    }

    @Override
    public void stop() {
        // Relies on start having run, because the queues and maps are created there. The
        // containers are cleared but kept, so start does not have to run again.
        for(int i=0;i<this.innerQueuesAmount;i++) {
            this.inputStorages[i].clear();
        }
        this.statusStorage.clear();
        this.outputStorage.clear();
        this.tempStorage.clear();
    }

    /**
     * For example, server "srv", queue "q" and counter 1 give "srv{$}q{$}1{$}<hex>_MEMORY".
     * MisaRiaQueueUtil.getTaskIdAsDirectoryPath turns the "{$}" separators into path separators.
     */
    private String generateTaskId() {
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append(this.mainServerName);
        stringBuilder.append("{$}");
        stringBuilder.append(this.queueName);
        stringBuilder.append("{$}");
        stringBuilder.append(this.innerQueuesCounter);
        stringBuilder.append("{$}");
        stringBuilder.append(MisaRiaSecurityUtil.getUUIDSecureRandomHexString());
        stringBuilder.append("_MEMORY");
        return stringBuilder.toString();
    }

    @Override
    public void markAsExecutingTask(String taskId, MisaRiaQueueTaskInput misaRiaQueueTaskInput) throws MisaRiaQueueAbstractStorageException {
        // A second mark under the same id replaces the earlier input.
        this.tempStorage.put(taskId,misaRiaQueueTaskInput);
    }

    @Override
    public MisaRiaQueueTaskInput getMarkedAsExecutingTask(String taskId) throws MisaRiaQueueAbstractStorageException {
        // Returns null for an id that was never marked or was already removed; it does not throw.
        return this.tempStorage.get(taskId);
    }

    @Override
    public void removeMarkedAsExecutingTask(String taskId) throws MisaRiaQueueAbstractStorageException {
        this.tempStorage.remove(taskId);
    }

    @Override
    public boolean isTaskStatusExists(String taskId) throws MisaRiaQueueAbstractStorageException {
        if(!this.statusStorage.containsKey(taskId)) {
            return false;
        }
        return true;
    }

    @Override
    public MisaRiaQueueTaskInput saveTaskInputDetails(MisaRiaQueueTaskType misaRiaQueueTaskType,
                                          String microserviceName,
                                          String serviceName,
                                          String methodName,
                                          byte[][] input,
                                          MisaRiaInputParameter sourceMisaRiaInputParameter) throws MisaRiaQueueAbstractStorageException {
        String taskId=this.generateTaskId();
        MisaRiaQueueTaskInput misaRiaQueueTaskInput = new MisaRiaQueueTaskInput(taskId,
                misaRiaQueueTaskType,
                microserviceName,
                serviceName,
                methodName,
                input,
                sourceMisaRiaInputParameter);

        // The queue is unbounded, so add does not block here; the task waits until the next drain
        // of whichever queue is current.
        this.currentInputStorage.add(misaRiaQueueTaskInput);
        return misaRiaQueueTaskInput;
    }

    @Override
    public void backTask(String taskId, MisaRiaQueueTaskInput misaRiaQueueTaskInput) throws MisaRiaQueueAbstractStorageException {
        // taskId is not used. The input goes into the current queue, not the queue it came from,
        // so it is handed out again on a later drain.
        this.currentInputStorage.add(misaRiaQueueTaskInput);
    }

    @Override
    public void saveTaskStatus(String taskId, MisaRiaQueueTaskStatus misaRiaQueueTaskStatus)
            throws MisaRiaQueueAbstractStorageException {
        // A later status for the same id overwrites the earlier one.
        this.statusStorage.put(taskId,misaRiaQueueTaskStatus);
    }

    @Override
    public MisaRiaQueueTaskStatus getQueueStatus(String taskId) throws MisaRiaQueueAbstractStorageTaskStatusNotFoundException  {
        MisaRiaQueueTaskStatus misaRiaQueueTaskStatus=this.statusStorage.get( taskId );

        if(misaRiaQueueTaskStatus!=null) {
            return misaRiaQueueTaskStatus;
        }
        // A missing status is reported as an exception rather than as null, so callers should
        // check isTaskStatusExists first if absence is expected.
        throw new MisaRiaQueueAbstractStorageTaskStatusNotFoundException(
                "can not find status task by id:"+taskId
                +" because its not exists into status storage");
    }

    @Override
    public byte[] getTaskResult(String taskId) throws MisaRiaQueueAbstractStorageTaskResultNotFoundException {
        byte[] output=this.outputStorage.get(taskId);
        if(output==null) {
            // As with statuses, an absent result raises the not-found exception instead of
            // returning null.
            throw new MisaRiaQueueAbstractStorageTaskResultNotFoundException(
                    "task by id:"+taskId+" not exists in result queue as byte array");
        }
        return output;
    }

    private void removeTaskInput(String taskId) throws MisaRiaQueueAbstractStorageException {
        // The probe carries only the id, so matching depends on how MisaRiaQueueTaskInput defines
        // equals. The search stops at the first inner queue that holds a match.
        MisaRiaQueueTaskInput misaRiaQueueTaskInputToSearch=new MisaRiaQueueTaskInput(taskId);
        LinkedBlockingQueue list;
        for(int i=0;i<this.innerQueuesAmount;i++) {
            list=this.inputStorages[i];
            if(list.contains(misaRiaQueueTaskInputToSearch)) {
                list.remove(misaRiaQueueTaskInputToSearch);
                break;
            }
        }
    }

    private void removeTaskOutput(String taskId) throws MisaRiaQueueAbstractStorageException {
        // Removing an id that is not present has no effect.
        if(this.outputStorage.containsKey(taskId)) {
            this.outputStorage.remove(taskId);
        }
    }

    private void removeTaskStatus(String taskId) throws MisaRiaQueueAbstractStorageException {
        // Removing an id that is not present has no effect.
        if(this.statusStorage.containsKey(taskId)) {
            this.statusStorage.remove(taskId);
        }
    }

    @Override
    public void saveTaskResult(String taskId, byte[] result) throws MisaRiaQueueAbstractStorageException {
        this.outputStorage.put(taskId,result);
    }

    @Override
    public void removeAllTaskInformation(String taskId) throws MisaRiaQueueAbstractStorageException {
        // Each removal tolerates a missing entry, so a task can be cleared at any stage, for
        // example one that has an input but no status or result yet.
        removeTaskStatus(taskId);
        removeTaskInput(taskId);
        removeTaskOutput(taskId);
        removeMarkedAsExecutingTask(taskId);
    }

    @Override
    public Map<String,MisaRiaQueueTaskStatus> getQueueTaskStatusesMap() {
        // Returns a snapshot copy: later status changes are not reflected in it, and callers may
        // modify it without touching the storage.
        Map<String,MisaRiaQueueTaskStatus> localTempMap=new HashMap<>();
        localTempMap.putAll(this.statusStorage);
        return localTempMap;
    }

    @Override
    public List<MisaRiaQueueTaskInput> getAndReservedCurrentInputTasks() {
        this.lock.lock();

        // Copies the current queue and then removes those elements from it. A task added after the
        // copy stays in that queue and is returned the next time that queue is drained.
        List<MisaRiaQueueTaskInput> tempList = new LinkedList<>();
        tempList.addAll( this.currentInputStorage );
        this.currentInputStorage.removeAll( tempList );

        try {

            // switch to the next inner queue (round robin)
            this.innerQueuesCounter++;

            // With two queues the index moves 0 to 1 on one call and then 1 to 2, which wraps to
            // 0, on the next.
            if(this.innerQueuesCounter >= this.innerQueuesAmount) {
                this.innerQueuesCounter = 0;
            }
            this.currentInputStorage = this.inputStorages[this.innerQueuesCounter];

            return tempList;

        }finally {
            this.lock.unlock();
        }
    }
}
