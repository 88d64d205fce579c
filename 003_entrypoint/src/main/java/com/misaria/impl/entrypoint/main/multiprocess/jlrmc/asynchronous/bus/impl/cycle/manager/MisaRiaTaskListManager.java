/*
 * Runs one task queue: a single listener thread drains a snapshot of the queue on each pass, hands
 * every task to a fixed thread pool and then pauses through a wrapper before the next pass. Each
 * pool task does one of three things: it runs the task through the process manager once its delay
 * has elapsed, re-queues it for a later pass, or drops it once its retry counter passes
 * probeAmount. A second queue holds tasks that were handed to the pool and have not yet finished.
 * stop polls that queue to give in-flight work up to waitTimeToStopInMillis, then clears both
 * queues and shuts both executors down.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.impl.cycle.manager;

import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.task.MisaRiaAsynchronousTask;
import com.misaria.impl.util.thread.MisaRiaThreadActivityManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;
import com.misaria.interfaces.manager.microserviceprocess.exception.MisaRiaNotCommissionedTaskException;
import com.misaria.interfaces.manager.microserviceprocess.exception.MisaRiaProcessManagerException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class MisaRiaTaskListManager {
    /**
     * Tasks waiting for a pass; filled by addTask and by pool tasks that re-queue themselves.
     */
    private LinkedBlockingQueue<MisaRiaAsynchronousTask> mainTaskQueue;
    /**
     * Tasks handed to the pool whose callable has not finished; each is added before submit and
     * removed in the callable's finally, so its size tells stop how much work is in flight.
     */
    private LinkedBlockingQueue<MisaRiaAsynchronousTask> assistTaskQueue;
    /**
     * Volatile so the listener thread and addTask callers see the value written by stop; start
     * sets it true, stop sets it false, and nothing resets it after that.
     */
    private volatile Boolean isRunning = false;
    private ExecutorService executorService;
    private ExecutorService listenForTaskWrapperExecutorService;
    private MisaRiaLogger misaRiaLogger;
    private MisaRiaThreadWrapper stopControlMisaRiaThreadWrapper;
    private MisaRiaThreadWrapper taskListControlMisaRiaThreadWrapper;
    private MisaRiaMicroserviceProcessManager misaRiaProcessManager;
    private MisaRiaInputOutputConverter misaRiaInputOutputConverter;
    private int delay;
    private int probeAmount;
    private int id;
    private MisaRiaThreadActivityManager misaRiaThreadActivityManager;
    private long waitTimeToStopInMillis;
    private boolean logLoopOnDebug = false;

    public MisaRiaTaskListManager(final int id, MisaRiaMicroserviceProcessManager misaRiaProcessManager,
                                 int threadPoolSizeForTaskList, int delay, int probeAmount,
                                 long waitTimeToStopInMillis, MisaRiaInputOutputConverter misaRiaInputOutputConverter,
                                 boolean logLoopOnDebug) {
        this.id = id;
        // The pool size must be positive, since newFixedThreadPool throws IllegalArgumentException
        // for 0 or less; the bus substitutes 10 for 0 before building managers.
        executorService = Executors.newFixedThreadPool(threadPoolSizeForTaskList);
        listenForTaskWrapperExecutorService = Executors.newSingleThreadExecutor();
        misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.misaRiaProcessManager = misaRiaProcessManager;
        this.misaRiaInputOutputConverter = misaRiaInputOutputConverter;
        this.delay = delay;
        this.probeAmount = probeAmount;
        this.waitTimeToStopInMillis = waitTimeToStopInMillis;
        misaRiaThreadActivityManager = MisaRiaThreadActivityManager.getInstance();
        this.logLoopOnDebug = logLoopOnDebug;
        // Wrapper with a timing value of 1000 that paces stop's polling of in-flight work.
        stopControlMisaRiaThreadWrapper = new MisaRiaThreadWrapper(this, 1000, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                misaRiaLogger.log(1, LogMode.ERROR, id+":" + message, th);
            }
        });
        int waitTime;
        // A delay of 0 or less falls back to 1000 for the pass wrapper; with delay 500 the
        // listener's waitThread between passes uses 500 instead.
        if (delay > 0) {
            waitTime = delay;
        } else {
            waitTime = 1000;
        }
        taskListControlMisaRiaThreadWrapper = new MisaRiaThreadWrapper(this, waitTime, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                misaRiaLogger.log(12, LogMode.ERROR, id+":" + message, th);
            }
        });
        misaRiaThreadActivityManager.registerThread(stopControlMisaRiaThreadWrapper);
        misaRiaThreadActivityManager.registerThread(taskListControlMisaRiaThreadWrapper);
        mainTaskQueue = new LinkedBlockingQueue<>();
        assistTaskQueue = new LinkedBlockingQueue<>();
        if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
            misaRiaLogger.log(13, LogMode.DEBUG, id+":" + "creating task queue:" + mainTaskQueue.getClass().getName());
        }
    }


    public void start() {
        // Set before submitting so the loop condition in manageTaskList is already true when the
        // listener thread first checks it.
        isRunning = true;
        listenForTaskWrapperExecutorService.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                manageTaskList();
                return null;
            }
        });
    }

    private void manageTaskList() {
        while (isRunning()) {
            // Only the tasks present at the start of the pass are taken, so tasks re-queued during
            // the pass wait for the next pass instead of cycling endlessly. Since this thread is
            // the only taker, take does not block unless release empties the queue.
            int size = mainTaskQueue.size();
            if (logLoopOnDebug) {
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(2, LogMode.DEBUG, id+":" + "task queue length:" + size);
                }
            }
            for (int i = 0; i < size; i++) {
                try {
                    if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                        misaRiaLogger.log(21, LogMode.DEBUG, id+":" + "wait for getting TaskWrapper from queue");
                    }
                    final MisaRiaAsynchronousTask misaRiaAsynchronousTask = mainTaskQueue.take();
                    if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                        misaRiaLogger.log(22, LogMode.DEBUG, id+":" + "getting MisaRiaAsynchronousTask from queue:" + misaRiaAsynchronousTask);
                    }
                    // Added before submit so stop counts this task as in flight even before a pool
                    // thread picks it up.
                    assistTaskQueue.add(misaRiaAsynchronousTask);
                    executorService.submit(
                            new Callable<Object>() {
                                @Override
                                public Object call () throws Exception {
                                    try {
                                        // With probeAmount 3, a task whose counter is 0 to 3 is
                                        // attempted, while one at 4 is discarded with no log
                                        // entry.
                                        if (misaRiaAsynchronousTask.getProbeCounter() <= probeAmount) {
                                            long difference = System.currentTimeMillis() - misaRiaAsynchronousTask.getInputTimeInMillis();
                                            // With delay 500, a task entered at 10000 ms and
                                            // checked at 10300 ms gives 300, which is not over
                                            // 500, so it goes back to the main queue and is
                                            // checked again on a later pass.
                                            if(difference > delay) {
                                                misaRiaProcessManager.execute(misaRiaAsynchronousTask.getApplicationName(),
                                                        misaRiaAsynchronousTask.getInputObject());
                                            } else {
                                                mainTaskQueue.add(misaRiaAsynchronousTask);
                                            }
                                        }
                                    } catch (MisaRiaNotCommissionedTaskException e) {
                                        misaRiaLogger.log(23, LogMode.ERROR, id+":" + "an error occurred during executing task (task back to queue to re-executing):"
                                                + misaRiaAsynchronousTask.getId() + " caused by:", e);
                                        // Only this exception counts as a retryable failure: the
                                        // counter grows and the task is re-queued, so the
                                        // probeAmount check above eventually ends repeated
                                        // attempts.
                                        misaRiaAsynchronousTask.incrementCounter();
                                        mainTaskQueue.add(misaRiaAsynchronousTask);
                                    } catch (MisaRiaProcessManagerException je) {
                                        misaRiaLogger.log(24, LogMode.ERROR, id+":" + "an unexpected error occurred during executing task (task not back to queue to re-executing):"
                                                + misaRiaAsynchronousTask.getId() + " caused by:", je);
                                    } catch (Throwable th) {
                                        misaRiaLogger.log(25, LogMode.ERROR, id+":" + "an unexpected error occurred during executing task (task not back to queue to re-executing):"
                                                + misaRiaAsynchronousTask.getId() + " caused by:", th);
                                    } finally {
                                        // Removing here covers every outcome, including re-queued
                                        // tasks, so stop does not wait for tasks that are only
                                        // sitting in the main queue.
                                        if(misaRiaAsynchronousTask != null) {
                                            assistTaskQueue.remove(misaRiaAsynchronousTask);
                                        }
                                    }
                                    return null;
                                }
                            });
                } catch (InterruptedException e) {
                    // When isRunning is already false, this is the expected interruption from the
                    // shutdownNow in release and is logged only at DEBUG; otherwise it is logged
                    // as an error. Either way the interrupt flag is restored and the listener
                    // ends.
                    if(isRunning()){
                        misaRiaLogger.log(26, LogMode.ERROR, id+":" + "timeout occurred during waiting for task caused by:", e);
                    } else {
                        if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                            misaRiaLogger.log(27, LogMode.DEBUG, id+":" + "timeout occurred in blocking task queue during stop procedure");
                        }
                    }
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            taskListControlMisaRiaThreadWrapper.waitThread();
        }
    }

    public void stop() {
        // Cleared first so addTask rejects new tasks and the listener leaves its loop after the
        // current pass.
        isRunning = false;
        long startTimeInMillis = System.currentTimeMillis();
        if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
            misaRiaLogger.log(3, LogMode.DEBUG, +id+":" + "stop procedure begin");
        }
        int currentSize;
        //Ensure that all tasks finished
        while ((System.currentTimeMillis() - startTimeInMillis) <= waitTimeToStopInMillis) {
            currentSize =  assistTaskQueue.size();
            if(currentSize <= 0){
                break;
            }
            stopControlMisaRiaThreadWrapper.waitThread();
        }
        //Prepared to release
        release();
        if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
            misaRiaLogger.log(32, LogMode.DEBUG, id+":" + "stop procedure finish");
        }
        misaRiaThreadActivityManager.unregisterThread(stopControlMisaRiaThreadWrapper);
        misaRiaThreadActivityManager.unregisterThread(taskListControlMisaRiaThreadWrapper);
    }

    private void release() {
        // Tasks still waiting in the main queue are discarded rather than run; shutdownNow on the
        // listener executor interrupts a take that is blocked on the now empty queue.
        mainTaskQueue.clear();
        assistTaskQueue.clear();
        executorService.shutdownNow();
        listenForTaskWrapperExecutorService.shutdownNow();
    }

    public void addTask(MisaRiaAsynchronousTask misaRiaAsynchronousTask) {
        // After stop the task is not queued and is only mentioned in a DEBUG log, so callers get
        // no signal that it was dropped.
        if(isRunning()){
            mainTaskQueue.add(misaRiaAsynchronousTask);
            if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                misaRiaLogger.log(51, LogMode.DEBUG, id+":" + "added task:" + misaRiaAsynchronousTask + " into queue");
            }
        } else {
            if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                misaRiaLogger.log(52, LogMode.DEBUG, id+":" + "not added task:" + misaRiaAsynchronousTask + " into queue cause stopping procedure occurred");
            }
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public String toString() {
        return "MisaRiaTaskListManager{" +
                "id=" + id +
                '}';
    }
}
