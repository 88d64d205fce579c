/*
 * Holds a process-wide scheduled pool of 32 core threads in a public static field, created when
 * the class loads. stop() calls shutdownNow, which attempts to interrupt running tasks, and then
 * nulls the field so that start() builds a fresh pool; the field reads null in between.
 */
package com.misaria.impl.util.thread;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Common scheduler for threads generated during runtime.
 */
public class MisaRiaExecutorService {

    public static ScheduledExecutorService scheduledCommonExecutorService
            = java.util.concurrent.Executors.newScheduledThreadPool(32);

    public static void start() {
        if (scheduledCommonExecutorService == null) {
            scheduledCommonExecutorService = java.util.concurrent.Executors.newScheduledThreadPool(32);
        }
    }

    public static void stop() {
        if (scheduledCommonExecutorService != null) {
            if (!scheduledCommonExecutorService.isShutdown()) {
                scheduledCommonExecutorService.shutdownNow();
                scheduledCommonExecutorService = null;
            }
        }
    }
}
