/*
 * Mutable, Serializable status record for one queued task. The constructor sets both timestamps to
 * the put time. Later state changes go through setMisaRiaQueueTaskStatusType, which restamps only
 * the change time. The two counters only grow, by one per increment call.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status;

import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;

import java.io.Serializable;

/**
 * The status of a task on a queue: its state, when it was put and when its state last changed
 * (the garbage manager measures its timeouts from these), and how many times sending it failed
 * and how many execution errors were accepted for a retry.
 */
public class MisaRiaQueueTaskStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;

    private long putTimeInMillis;

    private long changeStatusTimeInMillis;

    private MisaRiaQueueTaskState misaRiaQueueTaskStatusType;

    /**
     * The initial value comes from the caller and is raised only by
     * incrementCurrentSendProbeCounter; there is no reset.
     */
    private long currentSendProbeCounter;

    /**
     * Likewise only raised, by incrementCurrentAcceptExceptionCounter, from the value given to the
     * constructor.
     */
    private long currentAcceptExceptionCounter;

    public MisaRiaQueueTaskStatus(String taskId, long putTimeInMillis, MisaRiaQueueTaskState misaRiaQueueTaskStatusType,
                                  long currentSendProbeCounter, long currentAcceptExceptionCounter) {
        this.taskId = taskId;
        this.putTimeInMillis = putTimeInMillis;
        // Starts equal to the put time, so a task that never changed state shows no gap: built at
        // 1000, both read 1000.
        this.changeStatusTimeInMillis = putTimeInMillis;
        this.misaRiaQueueTaskStatusType = misaRiaQueueTaskStatusType;
        this.currentSendProbeCounter = currentSendProbeCounter;
        this.currentAcceptExceptionCounter = currentAcceptExceptionCounter;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getPutTimeInMillis() {
        return putTimeInMillis;
    }

    public long getChangeStatusTimeInMillis() {
        return changeStatusTimeInMillis;
    }

    public MisaRiaQueueTaskState getMisaRiaQueueTaskStatusType() {
        return misaRiaQueueTaskStatusType;
    }

    /**
     * Sets the state and stamps the time of the change.
     */
    public void setMisaRiaQueueTaskStatusType(MisaRiaQueueTaskState misaRiaQueueTaskStatusType) {
        this.misaRiaQueueTaskStatusType = misaRiaQueueTaskStatusType;
        // Uses the wall clock, not the put time: a task put at 1000 and changed at 5000 keeps
        // putTimeInMillis 1000 and gets changeStatusTimeInMillis 5000.
        this.changeStatusTimeInMillis = System.currentTimeMillis();
    }

    public long getCurrentSendProbeCounter() {
        return currentSendProbeCounter;
    }

    public void incrementCurrentSendProbeCounter() {
        currentSendProbeCounter++;
    }

    public long getCurrentAcceptExceptionCounter() {
        return currentAcceptExceptionCounter;
    }

    public void incrementCurrentAcceptExceptionCounter() {
        currentAcceptExceptionCounter++;
    }

    @Override
    public String toString() {
        // Lists every field on one line, including both timestamps and both counters.
        return "MisaRiaQueueTaskStatus{taskId=" + taskId + ", putTimeInMillis=" + putTimeInMillis
                + ", changeStatusTimeInMillis=" + changeStatusTimeInMillis
                + ", misaRiaQueueTaskStatusType=" + misaRiaQueueTaskStatusType
                + ", currentSendProbeCounter=" + currentSendProbeCounter
                + ", currentAcceptExceptionCounter=" + currentAcceptExceptionCounter + "}";
    }
}
