package com.misaria.impl.util.thread.waiter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A waiter that nobody wakes, or that was stopped before it waits, does not hold its thread forever.
 */
class MisaRiaThreadWaiterTest {

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aWaitEndsAfterItsTimeAndAStoppedWaiterDoesNotWait() {
        MisaRiaThreadWaiter waiter = new MisaRiaThreadWaiter(this, 300, (message, th) -> { });
        long start = System.currentTimeMillis();
        waiter.waitThread();
        assertTrue(System.currentTimeMillis() - start >= 250);

        MisaRiaThreadWaiter stopped = new MisaRiaThreadWaiter(this, 60000, (message, th) -> { });
        stopped.stop();
        start = System.currentTimeMillis();
        stopped.waitThread();
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}
