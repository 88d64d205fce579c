/*
 * Two dispatch modes a caller passes to saveTask: one receiver per task, or every available
 * receiver.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.manager.queue.task.type;

/**
 * How the queue service asks a queue manager to publish a task; the manager maps it to the
 * storage's MisaRiaQueueTaskType.
 */
public enum MisaRiaQueueManagerTaskType {
    PUBLISH_TO_FIRST_AVAILABLE_SUBSCRIBER,
    PUBLISH_TO_ALL_AVAILABLE_SUBSCRIBERS
}
