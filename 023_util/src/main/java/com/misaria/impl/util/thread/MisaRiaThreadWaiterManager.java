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

    /**
     * Eager singleton: creating it also starts the control thread.
     */
    private static MisaRiaThreadWaiterManager misaRiaThreadWaiterManager =
            new MisaRiaThreadWaiterManager();
    private Map<MisaRiaThreadWaiter, Long> threadWrapperMap;
    private ExecutorService mainControlThreadPool;
    private volatile boolean runningFlag = false;

    private MisaRiaThreadWaiterManager() {
        mainControlThreadPool = newControlThreadPool();
        threadWrapperMap = new ConcurrentHashMap<MisaRiaThreadWaiter, Long>();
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
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Synchronized so the check and set of runningFlag submit only one control loop. A pool closed
     * by stop() is replaced before submitting.
     */
    public synchronized void start() {
        if (!runningFlag) {
            runningFlag = true;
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


    public MisaRiaThreadWaiter registerThread(MisaRiaThreadWaiter threadWrapper) {
        if (threadWrapper != null) {
            // The registration time starts the first wait interval. Registering the same waiter
            // again resets it.
            threadWrapperMap.put(threadWrapper, System.currentTimeMillis());
        }
        return threadWrapper;
    }

    public void unregisterThread(MisaRiaThreadWaiter threadWrapper) {
        if (threadWrapper != null) {
            // Only marks the waiter. The control loop removes it on its next pass, within about
            // one second.
            threadWrapper.stop();
        }
    }

    public void stop() {
        // Cleared first so the control loop exits after its current pass.
        runningFlag = false;
        Set<MisaRiaThreadWaiter> keySet = threadWrapperMap.keySet();
        // Iterates a snapshot, so waiters registered meanwhile are not stopped here.
        MisaRiaThreadWaiter[] threadWrappers = keySet.toArray(new MisaRiaThreadWaiter[keySet.size()]);
        for (MisaRiaThreadWaiter threadWrapper : threadWrappers) {
            threadWrapper.stop();
            // Waiters still blocked are woken so they are not left waiting after shutdown.
            if (threadWrapper.isWait()) {
                threadWrapper.wakeUpThread();
            }
        }
        if (mainControlThreadPool != null) {
            // Interrupts the control loop's one-second sleep.
            mainControlThreadPool.shutdownNow();
        }
        threadWrapperMap.clear();
    }

    public void waitThisThread(long time) {
        try {
            Thread.currentThread().sleep(time);
        } catch (Throwable e) {
            throw new IllegalStateException("an error occurred during waiting caused by:", e);
        }
    }

    private void runControlThread() {
        while (runningFlag) {
            Set<MisaRiaThreadWaiter> keySet = threadWrapperMap.keySet();
            // Iterates a snapshot because the map may change while this runs.
            MisaRiaThreadWaiter[] threadWrappers = keySet.toArray(new MisaRiaThreadWaiter[keySet.size()]);
            for (MisaRiaThreadWaiter threadWrapper : threadWrappers) {
                Long lastWakeUpTime = threadWrapperMap.get(threadWrapper);
                Long currentTime = System.currentTimeMillis();
                // The timer restarts only when a waiting thread is actually woken. A waiter that
                // is not waiting is checked again on every pass.
                if (currentTime - lastWakeUpTime >= threadWrapper.getTimeToWait()) {
                    if (threadWrapper.isWait()) {
                        threadWrapper.wakeUpThread();
                        threadWrapperMap.put(threadWrapper, System.currentTimeMillis());
                    }
                }
                if (threadWrapper.isStop()) {
                    threadWrapperMap.remove(threadWrapper);
                }
            }

            try {
                // Wake-ups are checked once per second, so one can come up to about a second after
                // its time.
                Thread.currentThread().sleep(1000);
            } catch (Throwable e) {
                // An interrupt from stop() is expected and not printed.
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
