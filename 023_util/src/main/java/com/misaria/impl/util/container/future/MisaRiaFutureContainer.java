/*
 * Keeps the set of running entry-point tasks of one native server, each wrapped with its future,
 * thread, socket and start time. Callers add wrappers; a daemon control thread started by
 * startThreadTimeLifeControlThread wakes about once a second to drop done tasks and cancel overdue
 * ones, until stopThreadTimeLifeControlThread clears its flag and wakes it. For shutdown,
 * cancelAllActiveThreads and waitForFinishAllThreads act on the same set from the caller's thread,
 * so the set must allow concurrent changes while it is iterated.
 */
package com.misaria.impl.util.container.future;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.wrapper.future.MisaRiaFutureWrapper;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Tracks the entry-point tasks of one native server (the future-side twin of the socket
 * container). A control thread drops finished tasks and cancels, with interrupt, the tasks that
 * run longer than the time limit, closing their sockets.
 */
public class MisaRiaFutureContainer {

    private static final long CHECK_PERIOD_IN_MILLIS = 1000L;
    private static final long WAIT_STEP_IN_MILLIS = 100L;

    private final String serverName;
    /**
     * A concurrent key set, so adds from other threads never break an iteration; each pass still
     * copies it to an array first and removes from the live set.
     */
    private final Set<MisaRiaFutureWrapper> futureWrappers = ConcurrentHashMap.newKeySet();
    /**
     * Guards only the control thread's wait and the stop flag change, so a stop can wake the
     * thread at once instead of after up to a second.
     */
    private final Object controlLock = new Object();
    private final MisaRiaLogger misaRiaLogger;

    /**
     * Volatile because the control thread reads it outside the lock at the top of every loop.
     */
    private volatile boolean runControlThread;
    private Thread controlThread;

    public MisaRiaFutureContainer(String serverName) {
        this.serverName = serverName;
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
    }

    public void addFutureWrapper(MisaRiaFutureWrapper misaRiaFutureWrapper) {
        if (misaRiaFutureWrapper != null) {
            futureWrappers.add(misaRiaFutureWrapper);
        }
    }

    /**
     * Starts the control thread. With a limit of zero or less tasks are never cancelled for their
     * age, and the thread only drops finished ones.
     */
    public synchronized void startThreadTimeLifeControlThread(long threadTimeLifeInMillis) {
        // A second start while the thread is alive does nothing, so the first time limit stays in
        // force.
        if (controlThread != null && controlThread.isAlive()) {
            return;
        }
        runControlThread = true;
        controlThread = new Thread(() -> {
            while (runControlThread) {
                try {
                    checkFutures(threadTimeLifeInMillis);
                } catch (Throwable th) {
                    log(LogMode.ERROR, "server name:" + serverName + " an error occurred in future control thread caused by:", th);
                }
                // The flag is checked again under the lock that stop uses: stop either runs before
                // this check and ends the loop, or its notifyAll wakes the wait.
                synchronized (controlLock) {
                    if (!runControlThread) {
                        break;
                    }
                    try {
                        controlLock.wait(CHECK_PERIOD_IN_MILLIS);
                    } catch (InterruptedException e) {
                        // An interrupt also ends the thread.
                        break;
                    }
                }
            }
        }, "future-container-control-" + serverName);
        // Daemon, so this thread alone does not keep the JVM running.
        controlThread.setDaemon(true);
        controlThread.start();
    }

    /**
     * Returns without waiting for the thread, which may still finish a pass already in progress.
     */
    public void stopThreadTimeLifeControlThread() {
        synchronized (controlLock) {
            runControlThread = false;
            controlLock.notifyAll();
        }
    }

    /**
     * Cancels every unfinished task (with interrupt), closes its socket and forgets all tasks.
     */
    public void cancelAllActiveThreads() {
        for (MisaRiaFutureWrapper misaRiaFutureWrapper : futureWrappers.toArray(new MisaRiaFutureWrapper[0])) {
            Future future = misaRiaFutureWrapper.getFuture();
            // A wrapper without a future counts as unfinished and is cancelled by interrupting its
            // thread; done tasks are only dropped.
            if (future == null || !future.isDone()) {
                cancel(misaRiaFutureWrapper);
            }
            futureWrappers.remove(misaRiaFutureWrapper);
        }
    }

    /**
     * Returns when every task has finished or when the timeout has passed.
     */
    public void waitForFinishAllThreads(long timeoutInMillis) {
        // With a timeout of 0 it checks once and returns, logging a warning if tasks remain;
        // otherwise it polls every 100 ms, so it can overrun the timeout by up to one step.
        long start = System.currentTimeMillis();
        while (true) {
            removeDone();
            if (futureWrappers.isEmpty()) {
                return;
            }
            if (System.currentTimeMillis() - start >= timeoutInMillis) {
                log(LogMode.WARN, "server name:" + serverName + " timeout while waiting for " + futureWrappers.size() + " tasks to finish", null);
                return;
            }
            try {
                Thread.sleep(WAIT_STEP_IN_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller still sees it.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void checkFutures(long threadTimeLifeInMillis) {
        long now = System.currentTimeMillis();
        for (MisaRiaFutureWrapper misaRiaFutureWrapper : futureWrappers.toArray(new MisaRiaFutureWrapper[0])) {
            Future future = misaRiaFutureWrapper.getFuture();
            if (future != null && future.isDone()) {
                futureWrappers.remove(misaRiaFutureWrapper);
            } else if (threadTimeLifeInMillis > 0 && now - misaRiaFutureWrapper.getStartTimeInMillis() >= threadTimeLifeInMillis) {
                log(LogMode.WARN, "server name:" + serverName + " task on socket:" + misaRiaFutureWrapper.getSocket()
                        + " exceeded time limit:" + threadTimeLifeInMillis + " ms and is cancelled", null);
                cancel(misaRiaFutureWrapper);
                futureWrappers.remove(misaRiaFutureWrapper);
            }
        }
    }

    private void removeDone() {
        for (MisaRiaFutureWrapper misaRiaFutureWrapper : futureWrappers.toArray(new MisaRiaFutureWrapper[0])) {
            Future future = misaRiaFutureWrapper.getFuture();
            if (future != null && future.isDone()) {
                futureWrappers.remove(misaRiaFutureWrapper);
            }
        }
    }

    private void cancel(MisaRiaFutureWrapper misaRiaFutureWrapper) {
        try {
            Future future = misaRiaFutureWrapper.getFuture();
            if (future != null) {
                // cancel(true) interrupts the running task, so a task blocked in interruptible
                // socket code can stop.
                future.cancel(true);
            } else if (misaRiaFutureWrapper.getThread() != null) {
                misaRiaFutureWrapper.getThread().interrupt();
            }
        } catch (Throwable th) {
            log(LogMode.ERROR, "server name:" + serverName + " an error occurred during cancelling task caused by:", th);
        }
        // Outside the try, so the socket is closed even when cancelling threw.
        MisaRiaNetUtil.closeResourceOnSocketAndSocket(misaRiaFutureWrapper.getSocket(), false);
    }

    private void log(LogMode logMode, String message, Throwable th) {
        // Logging is skipped when the system container had no logger at construction.
        if (misaRiaLogger == null) {
            return;
        }
        if (th != null) {
            misaRiaLogger.log(1, logMode, message, th);
        } else {
            misaRiaLogger.log(1, logMode, message);
        }
    }
}
