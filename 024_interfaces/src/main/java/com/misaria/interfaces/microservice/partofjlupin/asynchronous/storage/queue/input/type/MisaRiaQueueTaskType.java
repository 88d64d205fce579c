/*
 * Storage-side dispatch modes: one receiver per task, or all available receivers at once.
 */
package com.misaria.interfaces.microservice.partofjlupin.asynchronous.storage.queue.input.type;

/**
 * How a stored task is dispatched: to the first subscriber that takes it (its result is kept),
 * or to every available subscriber (no result).
 */
public enum MisaRiaQueueTaskType {
    TO_FIRST_AVAILABLE_SUBSCRIBER,
    TO_ALL_AVAILABLE_SUBSCRIBERS
}
