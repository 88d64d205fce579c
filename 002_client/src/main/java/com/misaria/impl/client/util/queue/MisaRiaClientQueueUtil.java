/*
 * Sends task inputs to a named queue and routes result callbacks to a rotating set of result
 * managers that each poll the queue service. start() builds innerWaitQueuesAmount managers from
 * the current settings and starts a single background thread that moves
 * currentMisaRiaClientQueueResultManager through them in a circle. Each registration then goes to
 * whichever manager is current at that moment, so registrations spread across managers over time.
 * Inside a microservice the class registers itself with the generic notifier manager, so its start
 * and stop follow that manager; otherwise callers must call start() before registering callbacks
 * and stop() when they are done.
 */
package com.misaria.impl.client.util.queue;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.notifier.interfaces.generic.MisaRiaGenericNotifier;
import com.misaria.common.notifier.manager.generic.MisaRiaGenericNotifierManager;
import com.misaria.impl.client.util.queue.exception.MisaRiaClientQueueUtilException;
import com.misaria.impl.client.util.queue.manager.MisaRiaClientQueueResultManager;
import com.misaria.impl.logger.impl.slf4j.MisaRiaLoggerOverSLF4JImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.classes.MisaRiaCheckNullablePair;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;
import com.misaria.interfaces.function.MisaRiaQueueReactiveFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.queue.MisaRiaQueueManagerService;
import com.misaria.singleton.manager.MisaRiaSingletonManager;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MisaRiaClientQueueUtil {

    private String queueName;

    /**
     * Default timeout of 90000 ms (90 s); the three-argument constructor keeps this and the other
     * defaults below.
     */
    private Long waitForTaskResultInMillis = 90000L;

    /**
     * With the defaults, start() builds 4 managers, each configured with 64 threads.
     */
    private Integer innerWaitQueuesAmount = 4;
    private Integer threadsAmountForSingleInnerWaitQueues = 64;
    private Integer switchTimeBetweenInnerWaitQueuesInMillis = 500;

    private Integer waitTimeBetweenCheckingResultInMillis = 500;

    private MisaRiaQueueManagerService misaRiaQueueManagerService;

    private MisaRiaLogger misaRiaLogger;

    /**
     * Starts empty and is rebuilt by each start(), so settings changed through the setters take
     * effect only at the next start().
     */
    private MisaRiaClientQueueResultManager[] misaRiaClientQueueResultManagers = new MisaRiaClientQueueResultManager[0];

    /**
     * Created lazily in start() and set back to null in stop(), so a restart gets a fresh
     * single-thread executor.
     */
    private ExecutorService executorService;

    /**
     * Written by the rotation thread and read by the registration methods; it points at one
     * element of misaRiaClientQueueResultManagers.
     */
    private MisaRiaClientQueueResultManager currentMisaRiaClientQueueResultManager;

    /**
     * Guards start() and stop(), so repeated calls to either do nothing.
     */
    private boolean isStarted = false;

    /**
     * Loop condition of the rotation thread; stop() clears it so that the loop ends.
     */
    private boolean mustRunning = false;

    private MisaRiaThreadWaiterManager misaRiaThreadWaiterManager;
    /**
     * Built in each start() with the switch interval, and registered with the waiter manager until
     * the matching stop().
     */
    private MisaRiaThreadWaiter misaRiaThreadWaiter;

    /**
     * Takes every tuning value explicitly; a null among them is rejected only when start() runs
     * its null check, not here.
     */
    public MisaRiaClientQueueUtil(String queueName, MisaRiaQueueManagerService misaRiaQueueManagerService,
                                 Long waitForTaskResultInMillis, Integer innerWaitQueuesAmount,
                                 Integer threadsAmountForSingleInnerWaitQueues, Integer switchTimeBetweenInnerWaitQueuesInMillis,
                                 Integer waitTimeBetweenCheckingResultInMillis, MisaRiaLogger misaRiaLogger) {
        this.queueName = queueName;
        this.misaRiaQueueManagerService = misaRiaQueueManagerService;
        this.waitForTaskResultInMillis = waitForTaskResultInMillis;
        this.innerWaitQueuesAmount = innerWaitQueuesAmount;
        this.threadsAmountForSingleInnerWaitQueues = threadsAmountForSingleInnerWaitQueues;
        this.switchTimeBetweenInnerWaitQueuesInMillis = switchTimeBetweenInnerWaitQueuesInMillis;
        this.waitTimeBetweenCheckingResultInMillis = waitTimeBetweenCheckingResultInMillis;
        this.misaRiaLogger = misaRiaLogger;
        this.misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
        registerOnGenericNotifierManager();
    }

    /**
     * Leaves the timing and sizing fields at their declared defaults.
     */
    public MisaRiaClientQueueUtil(String queueName, MisaRiaQueueManagerService misaRiaQueueManagerService, MisaRiaLogger misaRiaLogger) {
        this.queueName = queueName;
        this.misaRiaQueueManagerService = misaRiaQueueManagerService;
        this.misaRiaLogger = misaRiaLogger;
        this.misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
        registerOnGenericNotifierManager();
    }

    public MisaRiaClientQueueUtil(String queueName, MisaRiaQueueManagerService misaRiaQueueManagerService) {
        this(queueName,misaRiaQueueManagerService, MisaRiaLoggerOverSLF4JImpl.getInstance());
    }

    /**
     * Registration happens only when the system container reports that it runs inside a
     * microservice and the notifier manager singleton exists; the anonymous notifier maps the
     * manager's start and stop onto this instance's start() and stop().
     */
    private void registerOnGenericNotifierManager() {
        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        if (misaRiaSystemContainer.isOnMicroservice()) {
            MisaRiaGenericNotifierManager misaRiaGenericNotifierManager = (MisaRiaGenericNotifierManager) MisaRiaSingletonManager
                    .getInstanceObjectByClass(MisaRiaGenericNotifierManager.class);
            if (misaRiaGenericNotifierManager != null)
                misaRiaGenericNotifierManager.registerNotifier(new MisaRiaGenericNotifier() {
                    @Override
                    public void startGenericNotifier() {
                        MisaRiaClientQueueUtil.this.start();
                    }

                    @Override
                    public void stopGenericNotifier() {
                        MisaRiaClientQueueUtil.this.stop();
                    }
                });
        }
    }

    /**
     * Needs no start(): it calls the queue service directly, and any exception is wrapped with its
     * cause kept.
     */
    public String putTaskInput(String microserviceName, String serviceName, String methodName, Object[] args) throws MisaRiaClientQueueUtilException {
        try{
            return misaRiaQueueManagerService.putTaskInput(queueName, microserviceName, serviceName, methodName, args);
        }catch(Exception e) {
            throw new MisaRiaClientQueueUtilException("an error occurred during putting task input caused by:", e);
        }
    }

    public void start() {
        if (isStarted)
            return;
        mustRunning = true;

        // The waiter paces the rotation loop below at switchTimeBetweenInnerWaitQueuesInMillis,
        // and its errors go to this instance's logger at level 1 as ERROR.
        this.misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, switchTimeBetweenInnerWaitQueuesInMillis, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                MisaRiaClientQueueUtil.this.misaRiaLogger.log(1, LogMode.ERROR, message, th);
            }
        });
        this.misaRiaThreadWaiterManager.registerThread(misaRiaThreadWaiter);

        // Every setting is checked before any manager is built, so a null setting stops start()
        // before the array is allocated.
        MisaRiaUtil.checkNullArguments(new MisaRiaCheckNullablePair[]{
                new MisaRiaCheckNullablePair(queueName, "queue name"),
                new MisaRiaCheckNullablePair(misaRiaQueueManagerService, "MisaRiaQueueTaskManagerService"),
                new MisaRiaCheckNullablePair(waitForTaskResultInMillis, "waitForTaskResultInMillis"),
                new MisaRiaCheckNullablePair(innerWaitQueuesAmount, "innerWaitQueuesAmount"),
                new MisaRiaCheckNullablePair(threadsAmountForSingleInnerWaitQueues, "threadsAmountForSingleInnerWaitQueues"),
                new MisaRiaCheckNullablePair(switchTimeBetweenInnerWaitQueuesInMillis, "switchTimeBetweenInnerWaitQueuesInMillis"),
                new MisaRiaCheckNullablePair(waitTimeBetweenCheckingResultInMillis, "waitTimeBetweenCheckingResultInMillis")
        });
        // innerWaitQueuesAmount must be at least 1, because element 0 is read right after the
        // loop; with 0 that read throws ArrayIndexOutOfBoundsException.
        misaRiaClientQueueResultManagers = new MisaRiaClientQueueResultManager[innerWaitQueuesAmount];
        for (int i = 0; i < innerWaitQueuesAmount; i++) {
            misaRiaClientQueueResultManagers[i] = new MisaRiaClientQueueResultManager(queueName,
                    threadsAmountForSingleInnerWaitQueues,
                    waitTimeBetweenCheckingResultInMillis,
                    waitForTaskResultInMillis,
                    misaRiaQueueManagerService,
                    misaRiaLogger);
            misaRiaClientQueueResultManagers[i].start();
        }
        // Makes a manager current before isStarted becomes true, so the first registration never
        // sees a null manager.
        currentMisaRiaClientQueueResultManager = misaRiaClientQueueResultManagers[0];
        if (executorService == null)
            executorService = Executors.newSingleThreadExecutor();
        // rotates the current result manager among the inner wait queues
        executorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Visits the managers in a circle; with 4 managers the index runs 0, 1, 2, 3, then
                // the check resets it to 0, with one waiter pause between steps.
                int i = 0;
                while (mustRunning) {
                    if (i >= misaRiaClientQueueResultManagers.length)
                        i = 0;
                    currentMisaRiaClientQueueResultManager = misaRiaClientQueueResultManagers[i];
                    misaRiaThreadWaiter.waitThread();
                    i++;
                }
                return null;
            }
        });
        // Set only after the managers and the rotation thread exist, which is what the
        // registration methods check for.
        isStarted = true;
    }

    /**
     * Rejects the call before start(); otherwise the callback joins the manager that is current
     * now, with that manager's default timeout.
     */
    public void registerFunctionOnTaskResult(String taskId, MisaRiaQueueReactiveFunction misaRiaQueueReactiveFunction) {
        if (!isStarted)
            throw new IllegalStateException("MisaRiaClientQueueUtil is not running now, invoke start() method first");
        currentMisaRiaClientQueueResultManager.registerFunctionOnTaskResult(taskId, misaRiaQueueReactiveFunction);
    }

    /**
     * Same as the overload above, but passes a per-task timeout to the manager in place of the
     * configured default.
     */
    public void registerFunctionOnTaskResult(String taskId, Long waitForTaskResultInMillis, MisaRiaQueueReactiveFunction misaRiaQueueReactiveFunction) {
        if (!isStarted)
            throw new IllegalStateException("MisaRiaClientQueueUtil is not running now, invoke start() method first");
        currentMisaRiaClientQueueResultManager.registerFunctionOnTaskResult(taskId, waitForTaskResultInMillis, misaRiaQueueReactiveFunction);
    }

    /**
     * Clearing mustRunning and calling shutdownNow both end the rotation loop, one through the
     * loop condition and the other by interrupting its thread. The managers are stopped next and
     * the waiter is unregistered, which returns the instance to the not-started state so that
     * start() can build everything again.
     */
    public void stop() {
        if (!isStarted)
            return;
        mustRunning = false;
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdownNow();
            executorService = null;
        }
        for (int i = 0; i < misaRiaClientQueueResultManagers.length; i++) {
            misaRiaClientQueueResultManagers[i].stop();
        }
        this.misaRiaThreadWaiterManager.unregisterThread(misaRiaThreadWaiter);
        isStarted = false;
    }

    public Long getWaitForTaskResultInMillis() {
        return waitForTaskResultInMillis;
    }

    public void setWaitForTaskResultInMillis(Long waitForTaskResultInMillis) {
        this.waitForTaskResultInMillis = waitForTaskResultInMillis;
    }

    public Integer getInnerWaitQueuesAmount() {
        return innerWaitQueuesAmount;
    }

    public void setInnerWaitQueuesAmount(Integer innerWaitQueuesAmount) {
        this.innerWaitQueuesAmount = innerWaitQueuesAmount;
    }

    public Integer getThreadsAmountForSingleInnerWaitQueues() {
        return threadsAmountForSingleInnerWaitQueues;
    }

    public void setThreadsAmountForSingleInnerWaitQueues(Integer threadsAmountForSingleInnerWaitQueues) {
        this.threadsAmountForSingleInnerWaitQueues = threadsAmountForSingleInnerWaitQueues;
    }

    public Integer getSwitchTimeBetweenInnerWaitQueuesInMillis() {
        return switchTimeBetweenInnerWaitQueuesInMillis;
    }

    public void setSwitchTimeBetweenInnerWaitQueuesInMillis(Integer switchTimeBetweenInnerWaitQueuesInMillis) {
        this.switchTimeBetweenInnerWaitQueuesInMillis = switchTimeBetweenInnerWaitQueuesInMillis;
    }

    public Integer getWaitTimeBetweenCheckingResultInMillis() {
        return waitTimeBetweenCheckingResultInMillis;
    }

    public void setWaitTimeBetweenCheckingResultInMillis(Integer waitTimeBetweenCheckingResultInMillis) {
        this.waitTimeBetweenCheckingResultInMillis = waitTimeBetweenCheckingResultInMillis;
    }

}
