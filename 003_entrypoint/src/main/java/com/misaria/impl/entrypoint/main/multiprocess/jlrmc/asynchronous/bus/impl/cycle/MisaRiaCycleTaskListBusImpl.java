/*
 * Spreads incoming asynchronous tasks over a fixed array of task list managers by rotating which
 * one receives new tasks. start builds and starts every manager, then runs a single background
 * thread that moves the current-manager reference through the array, pausing through the thread
 * wrapper between steps. addTask always hands the task to whichever manager is current at that
 * moment. The process manager and converter must be set before start, because each manager copies
 * them when it is built. stop clears the loop flag, stops each manager in array order and then
 * shuts the rotation thread down.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.impl.cycle;

import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.MisaRiaCycleTaskListBus;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.exception.MisaRiaCycleTaskListBusException;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.impl.cycle.manager.MisaRiaTaskListManager;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.task.MisaRiaAsynchronousTask;
import com.misaria.impl.util.thread.MisaRiaThreadActivityManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MisaRiaCycleTaskListBusImpl implements MisaRiaCycleTaskListBus {

    /**
     * Single-thread executor that runs the rotation loop; it is created in start, and stop relies
     * on start having run because it iterates the manager array and shuts this executor down.
     */
    protected ExecutorService mainThread;
    protected MisaRiaTaskListManager[] misaRiaTaskListManagerArray;
    /**
     * Manager that addTask delegates to; written by the rotation thread, read by callers of
     * addTask, and null until start builds the array.
     */
    protected MisaRiaTaskListManager currentMisaRiaTaskListManager;
    protected MisaRiaThreadWrapper misaRiaThreadWrapper;
    protected MisaRiaLogger misaRiaLogger;
    protected MisaRiaMicroserviceProcessManager misaRiaProcessManager;
    protected MisaRiaInputOutputConverter misaRiaInputOutputConverter;
    protected int taskListAmount;
    protected int threadPoolSizeForTaskList;
    protected int delay;
    protected int probeAmount;
    protected long waitTimeToStopInMillis;
    protected MisaRiaThreadActivityManager misaRiaThreadActivityManager;
    protected boolean logLoopOnDebug = false;
    /**
     * Volatile so the rotation thread sees the false written by stop and leaves its loop.
     */
    private volatile boolean isMainThreadMustBeActive = true;


    public MisaRiaCycleTaskListBusImpl(int timeToSwitchQueueInMillis, int threadPoolSizeForTaskList, int delay,
                                      int probeAmount, long waitTimeToStopInMillis, int taskListAmount) {
        this(timeToSwitchQueueInMillis, threadPoolSizeForTaskList, delay, probeAmount,
                waitTimeToStopInMillis, taskListAmount, false);
    }

    public MisaRiaCycleTaskListBusImpl(int timeToSwitchQueueInMillis, int threadPoolSizeForTaskList, int delay,
                                      int probeAmount, long waitTimeToStopInMillis, int taskListAmount, boolean logLoopOnDebug) {
        this.taskListAmount = taskListAmount;
        misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.threadPoolSizeForTaskList = threadPoolSizeForTaskList;
        this.delay = delay;
        this.probeAmount = probeAmount;
        this.waitTimeToStopInMillis = waitTimeToStopInMillis;
        this.logLoopOnDebug = logLoopOnDebug;
        // The wrapper takes timeToSwitchQueueInMillis, and the rotation loop's waitThread call
        // through it is what spaces out the switches between managers; wrapper errors go to the
        // system logger at ERROR level.
        misaRiaThreadWrapper = new MisaRiaThreadWrapper(this, timeToSwitchQueueInMillis, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                misaRiaLogger.log(1, LogMode.ERROR, message, th);
            }
        });

        misaRiaThreadActivityManager = MisaRiaThreadActivityManager.getInstance();
        // Registration here pairs with unregisterThread in stop.
        misaRiaThreadActivityManager.registerThread(misaRiaThreadWrapper);
    }

    /**
     * Runs inside start, so setMisaRiaMultiProcessManager and setMisaRiaInputOutputConverter must be
     * called before start; each manager captures both values when it is built. The last manager
     * built stays current until the rotation thread takes over.
     */
    private void ensureMisaRiaTaskListWrapperArray() {
        misaRiaTaskListManagerArray = new MisaRiaTaskListManager[taskListAmount];
        // A pool size of 0 falls back to 10 threads per manager; the field itself is overwritten,
        // so toString then reports 10.
        if (threadPoolSizeForTaskList == 0)
            threadPoolSizeForTaskList = 10;

        for (int i = 0; i < taskListAmount; i++) {
            MisaRiaTaskListManager misaRiaTaskListManager = new MisaRiaTaskListManager(i, misaRiaProcessManager, threadPoolSizeForTaskList,
                    delay, probeAmount, waitTimeToStopInMillis, misaRiaInputOutputConverter, logLoopOnDebug);
            misaRiaTaskListManagerArray[i] = misaRiaTaskListManager;
            misaRiaTaskListManager.start();
            currentMisaRiaTaskListManager = misaRiaTaskListManagerArray[i];
        }
    }

    @Override
    public void start() {
        ensureMisaRiaTaskListWrapperArray();
        mainThread = Executors.newSingleThreadExecutor();
        mainThread.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The index wraps to 0 once it reaches the array length, so with three managers
                // the current one goes 0, 1, 2, 0, 1 and so on, each held for one waitThread call.
                int i = 0;
                while (isMainThreadMustBeActive) {
                    if (i >= misaRiaTaskListManagerArray.length) {
                        i = 0;
                    }
                    currentMisaRiaTaskListManager = misaRiaTaskListManagerArray[i];
                    if (logLoopOnDebug) {
                        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                            misaRiaLogger.log(3, LogMode.DEBUG, "current task list manager is:" + currentMisaRiaTaskListManager);
                        }
                    }
                    misaRiaThreadWrapper.waitThread();
                    i++;
                }
                return null;
            }
        });
    }

    @Override
    public void stop() {
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(4, LogMode.DEBUG, "stop procedure begin");
        }
        // Clearing the flag first lets the rotation loop end at its next check. The managers are
        // then stopped one after another, each waiting up to waitTimeToStopInMillis for its
        // in-flight tasks, so with 3 managers and 5000 ms stop can take around 15 seconds.
        isMainThreadMustBeActive = false;
        misaRiaThreadActivityManager.unregisterThread(misaRiaThreadWrapper);
        for (MisaRiaTaskListManager misaRiaTaskListManager : misaRiaTaskListManagerArray) {
            misaRiaTaskListManager.stop();
        }
        // shutdownNow interrupts the rotation thread if it is still inside waitThread.
        mainThread.shutdownNow();
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(42, LogMode.DEBUG, "stop procedure finish");
        }
    }

    @Override
    public void addTask(MisaRiaAsynchronousTask misaRiaAsynchronousTask) throws MisaRiaCycleTaskListBusException {
        // No queueing happens here: the task goes straight to the current manager, which drops it
        // if that manager is no longer running and logs this only at DEBUG. A call before start
        // throws NullPointerException because the reference is still null.
        currentMisaRiaTaskListManager.addTask(misaRiaAsynchronousTask);
    }

    @Override
    public void setMisaRiaMultiProcessManager(MisaRiaMicroserviceProcessManager misaRiaProcessManager) {
        this.misaRiaProcessManager = misaRiaProcessManager;
    }

    @Override
    public void setMisaRiaInputOutputConverter(MisaRiaInputOutputConverter misaRiaInputOutputConverter) {
        this.misaRiaInputOutputConverter = misaRiaInputOutputConverter;
    }

    @Override
    public String toString() {
        return "MisaRiaCycleTaskListBusImpl{" +
                "taskListAmount=" + taskListAmount +
                ", threadPoolSizeForTaskList=" + threadPoolSizeForTaskList +
                ", delay=" + delay +
                ", probeAmount=" + probeAmount +
                ", waitTimeToStopInMillis=" + waitTimeToStopInMillis +
                ", logLoopOnDebug=" + logLoopOnDebug +
                '}';
    }
}
