/*
 * Result listener for queued tasks: every outcome comes with its task id, so one listener can tell
 * several tasks apart.
 */
package com.misaria.interfaces.function;

/**
 * What a client runs when the result of a queued task arrives: onSuccess with the value the
 * called service method returned, or onError with the exception it threw, or with the reason
 * no result came (for example the wait for it timed out).
 */
public interface MisaRiaQueueReactiveFunction {

    void onSuccess(String taskId, Object result);

    void onError(String taskId, Throwable throwable);
}
