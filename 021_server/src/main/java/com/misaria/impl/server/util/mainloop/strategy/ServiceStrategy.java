/*
 * A stoppable Callable main-loop task that reports its thread counts.
 */
package com.misaria.impl.server.util.mainloop.strategy;

import java.util.concurrent.Callable;

public interface ServiceStrategy extends  Callable{
    void stop();
    int getActiveThreads();
    int getMaxAvailableThreads();
}
