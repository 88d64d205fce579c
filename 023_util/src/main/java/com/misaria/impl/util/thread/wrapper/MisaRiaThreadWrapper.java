/*
 * Adds no behaviour of its own: the constructor passes the monitored object, the wait time and the
 * activity logger unchanged to MisaRiaThreadWaiter.
 */
package com.misaria.impl.util.thread.wrapper;

import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;

/**
 * Older name of {@link MisaRiaThreadWaiter}, registered through the MisaRiaThreadActivityManager.
 */
public class MisaRiaThreadWrapper extends MisaRiaThreadWaiter {

    public MisaRiaThreadWrapper(Object object, long timeToWait, MisaRiaThreadActivityLogger misaRiaThreadActivityLogger) {
        super(object, timeToWait, misaRiaThreadActivityLogger);
    }
}
