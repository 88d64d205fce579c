/*
 * Maps each task state to an int rank that the constructor fixes and getPriority reads back.
 * Several states share a rank, so a rank tells how far a task has got but not which of the tied
 * states it is in.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state;

/**
 * The state of a task on a queue. The priority grows as the task goes on through its life (put,
 * ready, sent, finished, downloaded), so sorting answers by it puts the least advanced first.
 * A transient state (ready, finished, downloaded) is moved to its _COMMIT state once confirmed.
 */
public enum MisaRiaQueueTaskState {
    TASK_NEW(1),
    TASK_READY_TO_EXECUTE(2),
    TASK_READY_TO_EXECUTE_COMMIT(3),
    /**
     * Both retry states rank 4, below TASK_SEND at 5, so a task sent back for another try sorts
     * ahead of every sent one.
     */
    TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_SEND_EXCEPTION(4),
    TASK_AGAIN_READY_TO_EXECUTE_COMMIT_CAUSED_BY_EXECUTE_EXCEPTION(4),
    TASK_SEND(5),
    TASK_FINISHED_WITH_RESULT(6),
    TASK_FINISHED_WITH_NO_RESULT(6),
    TASK_FINISHED_WITH_RESULT_COMMIT(7),
    TASK_FINISHED_WITH_NO_RESULT_COMMIT(7),
    /**
     * Ranks 7 like the two commit states, so an exception result sorts with them and above the
     * plain finished states at 6.
     */
    TASK_FINISHED_WITH_EXCEPTION_RESULT(7),
    TASK_DOWNLOADED(8),
    TASK_DOWNLOADED_COMMIT(9);

    private final int priority;

    MisaRiaQueueTaskState(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
