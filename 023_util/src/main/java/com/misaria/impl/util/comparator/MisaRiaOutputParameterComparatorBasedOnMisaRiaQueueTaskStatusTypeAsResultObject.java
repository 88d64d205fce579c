package com.misaria.impl.util.comparator;

import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.status.state.MisaRiaQueueTaskState;

import java.util.Comparator;

/**
 * Class description:
 * Comparator that compare MisaRiaOutputParameter objects based on resultObject that keeps MisaRiaQueueTaskState
 * object.
 *
 */
public class MisaRiaOutputParameterComparatorBasedOnMisaRiaQueueTaskStatusTypeAsResultObject implements Comparator<MisaRiaOutputParameter> {

    public int compare(MisaRiaOutputParameter o1, MisaRiaOutputParameter o2) {

        // Both result objects must be MisaRiaQueueTaskState or the cast throws ClassCastException;
        // a null result object fails on getPriority below.
        MisaRiaQueueTaskState misaRiaQueueTaskState1 = (MisaRiaQueueTaskState) o1.getResultObject();
        MisaRiaQueueTaskState misaRiaQueueTaskState2 = (MisaRiaQueueTaskState) o2.getResultObject();

        // Sorts ascending by priority, so a task with priority 2 comes before one with 5.
        return misaRiaQueueTaskState1.getPriority() - misaRiaQueueTaskState2.getPriority();
    }
}
