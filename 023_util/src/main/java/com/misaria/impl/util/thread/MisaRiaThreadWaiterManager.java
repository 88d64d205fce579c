/*
 * Runs a single daemon control thread that, about once a second, wakes registered waiters whose
 * wait interval has passed. The eagerly created singleton keeps a concurrent map from each waiter
 * to the millisecond time it was registered or last woken. registerThread adds entries, the
 * control loop reads and resets them, and stopped waiters are dropped on the loop's next pass.
 * Construction starts the loop; stop() halts it and releases waiting waiters, and start() can
 * restart it on a new pool.
 */
package com.misaria.impl.util.thread;

import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

/**
 * Main thread manager class.
 * <p>
 * Wakes up registered waiting threads
 * after their configured time to wait has passed.
 */
public final class MisaRiaThreadWaiterManager {

    private static MisaRiaThreadWaiterManager misaRiaThreadWaiterManager =
            new MisaRiaThreadWaiterManager();
    /**
     * Concurrent map because callers register waiters while the control thread reads, updates and
     * removes entries.
     */
    private Map<MisaRiaThreadWaiter, Long> threadWaiterMap;
    private ExecutorService mainControlThreadPool;
    /**
     * Volatile so the control loop sees stop() clear it without any locking.
     */
    private volatile boolean runningFlag = false;

    private MisaRiaThreadWaiterManager() {
        mainControlThreadPool = newControlThreadPool();
        threadWaiterMap = new ConcurrentHashMap<MisaRiaThreadWaiter, Long>();
        start();
    }

    public static MisaRiaThreadWaiterManager getInstance() {
        return misaRiaThreadWaiterManager;
    }

    private static ExecutorService newControlThreadPool() {
        return java.util.concurrent.Executors.newSingleThreadExecutor(new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                // Daemon threads let the JVM exit even if stop() is never called.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public synchronized void start() {
        if (!runningFlag) {
            runningFlag = true;
            // After stop() the old pool is shut down and accepts no tasks, so a new one is
            // created.
            if (mainControlThreadPool.isShutdown()) {
                mainControlThreadPool = newControlThreadPool();
            }
            mainControlThreadPool.submit(
                    new Callable<Object>() {
                        @Override
                        public Boolean call() throws Exception {
                            runControlThread();
                            return Boolean.TRUE;
                        }
                    }
            );
        }
    }


    public MisaRiaThreadWaiter registerThread(MisaRiaThreadWaiter threadWaiter) {
        if (threadWaiter != null) {
            // Registering the same waiter again resets its timestamp and restarts its interval;
            // null is ignored and returned unchanged.
            threadWaiterMap.put(threadWaiter, System.currentTimeMillis());
        }
        return threadWaiter;
    }

    public void unregisterThread(MisaRiaThreadWaiter threadWaiter) {
        if (threadWaiter != null) {
            // Only marks the waiter stopped; the control loop removes it from the map on its next
            // pass.
            threadWaiter.stop();
        }
    }

    public void stop() {
        runningFlag = false;
        Set<MisaRiaThreadWaiter> keySet = threadWaiterMap.keySet();
        MisaRiaThreadWaiter[] threadWaiters = keySet.toArray(new MisaRiaThreadWaiter[keySet.size()]);
        for (MisaRiaThreadWaiter threadWaiter : threadWaiters) {
            threadWaiter.stop();
            // Waiters that are still blocked are woken so they do not wait on a loop that will no
            // longer run.
            if (threadWaiter.isWait()) {
                threadWaiter.wakeUpThread();
            }
        }
        if (mainControlThreadPool != null) {
            // shutdownNow interrupts the control thread's sleep, and because runningFlag is
            // already false the loop exits without printing a stack trace.
            mainControlThreadPool.shutdownNow();
        }
        threadWaiterMap.clear();
    }

    public void waitThisThread(long time) {
        try {
            // Thread.sleep is static, so this sleeps the calling thread; an interruption is
            // rethrown as IllegalStateException.
            Thread.currentThread().sleep(time);
        } catch (Throwable e) {
            throw new IllegalStateException("an error occurred during waiting caused by:", e);
        }
    }

    private void runControlThread() {
        while (runningFlag) {
            Set<MisaRiaThreadWaiter> keySet = threadWaiterMap.keySet();
            // Copies the keys so the map can change while this pass iterates.
            MisaRiaThreadWaiter[] threadWaiters = keySet.toArray(new MisaRiaThreadWaiter[keySet.size()]);
            for (MisaRiaThreadWaiter threadWaiter : threadWaiters) {
                Long lastWakeUpTime = threadWaiterMap.get(threadWaiter);
                Long currentTime = System.currentTimeMillis();
                // Example: a waiter with timeToWait 2500 registered at t=0 is checked at each
                // one-second pass and woken near t=3000. If it is not waiting when due, its
                // timestamp is left as is, so it is woken on the first later pass where it is
                // waiting.
                if (currentTime - lastWakeUpTime >= threadWaiter.getTimeToWait()) {
                    if (threadWaiter.isWait()) {
                        threadWaiter.wakeUpThread();
                        threadWaiterMap.put(threadWaiter, System.currentTimeMillis());
                    }
                }
                if (threadWaiter.isStop()) {
                    threadWaiterMap.remove(threadWaiter);
                }
            }

            try {
                Thread.currentThread().sleep(1000);
            } catch (Throwable e) {
                // Interruptions caused by stop() arrive after the flag is cleared, so they stay
                // silent.
                if (runningFlag) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        stop();
    }

}
