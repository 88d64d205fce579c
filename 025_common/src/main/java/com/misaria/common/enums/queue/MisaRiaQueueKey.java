/*
 * Plain constants with no fields; each is only a map key. Whoever writes the map and whoever reads
 * it must use the same constant to find an entry.
 */
package com.misaria.common.enums.queue;

/**
 * Keys of the map of a MisaRiaInputParameter on the queue path: the queue operation, the inner
 * call to run on the target service, where to send its result back, and the task it belongs to.
 */
public enum MisaRiaQueueKey {
    QUEUE_OPERATION_TYPE,
    INNER_MISARIA_INPUT_PARAMETER_TO_EXECUTE_ON_PROPER_SERVICE,
    RESULT_MICROSERVICE_NAME,
    RESULT_SERVICE_NAME,
    RESULT_METHOD_NAME,
    QUEUE_NAME,
    TASK_ID,
    EXCEPTION_MODEL
}
