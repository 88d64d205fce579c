/*
 * Queues asynchronous tasks and replays them through a process manager on a fixed thread pool.
 * addTask appends to whichever of two lists mainList points at, and each executeTasks call submits
 * one pass to the pool. A pass swaps mainList to the other list under the lock, copies and empties
 * the old list, then runs the copy without holding the lock, so additions are not blocked while
 * tasks execute. Tasks that are too young, or that failed within their retry limit, go back to
 * mainList for a later pass; all others leave the bus.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus;

import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.exception.MisaRiaAsynchronousBusException;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.task.MisaRiaAsynchronousTask;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MisaRiaAsynchronousBus {


    /**
     * Retry limit: a task runs only while its probe counter is at most this value, so with 2 a
     * counter reading 2 still runs and a counter reading 3 gets the task dropped.
     */
    private int howManyProbe;
    /**
     * Minimum age in milliseconds before a task is attempted; the test is strict, so with 500 a
     * task stamped at 1000 is skipped at 1500 and eligible from 1501.
     */
    private int delayTimeInMillis;

    /**
     * Always refers to list1 or list2; it is the list addTask writes to, and it is read and
     * reassigned only while taskLock is held.
     */
    private LinkedList<MisaRiaAsynchronousTask> mainList;

    private LinkedList<MisaRiaAsynchronousTask> list1 = new LinkedList<MisaRiaAsynchronousTask>();
    private LinkedList<MisaRiaAsynchronousTask> list2 = new LinkedList<MisaRiaAsynchronousTask>();

    /**
     * Fair lock, granted to the longest-waiting thread, guarding mainList, its swap and the
     * re-append of leftover tasks.
     */
    private Lock taskLock = new ReentrantLock(true);

    private MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

    private int threadPoolSize;


    private ExecutorService threadPool;

    private String name;

    public MisaRiaAsynchronousBus(String name, int threadPoolSize, int howManyProbe, int delayTimeInMillis) {
        this.name = name;
        this.howManyProbe = howManyProbe;
        this.delayTimeInMillis = delayTimeInMillis;
        this.threadPoolSize = threadPoolSize;
        mainList = list1;
        threadPool = Executors.newFixedThreadPool(threadPoolSize);
    }

    public int getHowManyProbe() {
        return howManyProbe;
    }

    public int getDelayTimeInMillis() {
        return delayTimeInMillis;
    }

    /**
     * Appends at the tail, so passes see tasks in arrival order; any Throwable here, including one
     * from debug logging, is wrapped in MisaRiaAsynchronousBusException, and the lock is still
     * released.
     */
    public void addTask(MisaRiaAsynchronousTask misaRiaAsynchronousTask) throws MisaRiaAsynchronousBusException {

        try {
            taskLock.lock();
            mainList.addLast(misaRiaAsynchronousTask);
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(1, LogMode.DEBUG, "added task:" + misaRiaAsynchronousTask + " into bus:" + name);
            }
        } catch (Throwable th) {
            throw new MisaRiaAsynchronousBusException("an error occurred during add task to task list caused by:", th);
        } finally {
            taskLock.unlock();
        }
    }


    /**
     * Returns right after submitting one pass; the pass runs later on a pool thread, and its
     * outcome shows only in the logs.
     */
    public void executeTasks(final MisaRiaMicroserviceProcessManager misaRiaProcessManager, final MisaRiaInputOutputConverter misaRiaInputOutputConverter) {

        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(2, LogMode.DEBUG, "execute tasks - task list1 size:" + list1.size() + " and task list2 size:" + list2.size());
        }
        threadPool.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                tasks(misaRiaProcessManager, misaRiaInputOutputConverter);
                return new Object();
            }
        });

    }

    private void tasks(MisaRiaMicroserviceProcessManager misaRiaProcessManager, MisaRiaInputOutputConverter misaRiaInputOutputConverter) {

        LinkedList<MisaRiaAsynchronousTask> tempList = null;

        LinkedList<MisaRiaAsynchronousTask> elementsToRemoveList = new LinkedList<MisaRiaAsynchronousTask>();

        try {
            taskLock.lock();
            // Flip the active list first so new tasks land in the other list, then shallow-copy
            // and clear the old one; the copy holds the same task objects, so counter increments
            // made during the pass persist when tasks are re-queued.
            if (mainList == list1) {
                mainList = list2;
                tempList = (LinkedList<MisaRiaAsynchronousTask>) list1.clone();
                list1.clear();
            } else {
                mainList = list1;
                tempList = (LinkedList<MisaRiaAsynchronousTask>) list2.clone();
                list2.clear();
            }
        } catch (Throwable th) {
            misaRiaLogger.log(3, LogMode.ERROR, "unexpected error has occurred during change reference on task list caused by:", th);
        } finally {
            taskLock.unlock();
        }

        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(3, LogMode.DEBUG, "executing temp task list:" + tempList);
        }

        if (tempList != null && tempList.size() > 0) {
            int size = tempList.size();
            for (int i = 0; i < size; i++) {
                MisaRiaAsynchronousTask misaRiaAsynchronousTask = tempList.get(i);
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    misaRiaLogger.log(32, LogMode.DEBUG, "probe to executing task:" + misaRiaAsynchronousTask);
                }
                // Tasks not yet older than delayTimeInMillis are neither run nor removed, so they
                // go back to mainList.
                long difference = System.currentTimeMillis() - misaRiaAsynchronousTask.getInputTimeInMillis();
                if (difference > delayTimeInMillis) {
                    if (misaRiaAsynchronousTask.getProbeCounter() <= howManyProbe) {
                        try {
                            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                                misaRiaLogger.log(33, LogMode.DEBUG, "executing task:" + misaRiaAsynchronousTask);
                            }
                            misaRiaProcessManager.execute(misaRiaAsynchronousTask.getApplicationName(), misaRiaAsynchronousTask.getInputObject());
                            elementsToRemoveList.addLast(misaRiaAsynchronousTask);
                        } catch (Throwable throwable) {
                            misaRiaLogger.log(34, LogMode.ERROR, "an error occurred during executing task:" + misaRiaAsynchronousTask + " caused by:", throwable);
                            // With howManyProbe 0 the counter is never raised, so a failing task
                            // whose counter is at most 0 is retried on every pass.
                            if (howManyProbe > 0) {
                                misaRiaAsynchronousTask.incrementCounter();
                            }
                        }
                    } else {
                        // Over the limit: the task is removed without running, and only a warning
                        // records it.
                        elementsToRemoveList.addLast(misaRiaAsynchronousTask);
                        misaRiaLogger.log(35, LogMode.WARN, "task:" + misaRiaAsynchronousTask + " can not be executed caused by counter is greater than probe limit:" + howManyProbe + " the task is lost");
                    }
                }
            }
            try {
                // Drop executed and expired tasks; whatever remains was too young or failed within
                // its limit.
                tempList.removeAll(elementsToRemoveList);
                elementsToRemoveList.clear();
                elementsToRemoveList = null;
                if (tempList.size() > 0) {
                    try {
                        taskLock.lock();
                        // Leftovers are appended after any tasks added during the pass, so a
                        // retried task moves behind newer ones.
                        mainList.addAll(tempList);
                    } catch (Throwable th) {
                        misaRiaLogger.log(36, LogMode.ERROR, "an error occurred during received elements caused by:", th);
                    } finally {
                        taskLock.unlock();
                    }
                }
            } catch (Throwable e) {
                misaRiaLogger.log(37, LogMode.ERROR, "an error occurred during clear temp task list caused by:", e);
            }
        }

    }

    /**
     * shutdownNow interrupts running passes and drops queued ones; the finally block then empties
     * both lists, so pending tasks are lost even if shutdown throws.
     */
    public void stop() {
        try {
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(4, LogMode.DEBUG, "stop thread pool:");
            }
            threadPool.shutdownNow();
        } catch (Throwable th) {
            misaRiaLogger.log(42, LogMode.ERROR, "an error occurred during shutdown thread pool caused by:", th);
        } finally {
            list1.clear();
            list2.clear();
        }

    }


    @Override
    public String toString() {
        return "MisaRiaAsynchronousBus{" +
                "howManyProbe=" + howManyProbe +
                ", delayTimeInMillis=" + delayTimeInMillis +
                ", threadPoolSize=" + threadPoolSize +
                ", name=" + name +
                '}';
    }
}
