/*
 * Eight plain constants with no fields. Code that dispatches on this enum has to handle each one,
 * including the two remove operations and the result put.
 */
package com.misaria.common.enums.queue;

/**
 * The exchanges of the QUEUE protocol between a client, the main server and a queue entry point
 * of a microservice; sent under MisaRiaQueueKey.QUEUE_OPERATION_TYPE.
 */
public enum MisaRiaQueueOperationSequenceType {
    PUT_TASK_ON_QUEUE_SEQUENCE,
    GET_TASK_RESULT_SEQUENCE,
    START_EXECUTE_TASK_SEQUENCE,
    START_EXECUTE_TASK_WITHOUT_RESULT_SEQUENCE,
    GET_TASK_STATUS_SEQUENCE,
    REMOVE_ALL_TASK_INFORMATION,
    REMOVE_TASK_STATUS,
    PUT_TASK_RESULT_SEQUENCE
}
