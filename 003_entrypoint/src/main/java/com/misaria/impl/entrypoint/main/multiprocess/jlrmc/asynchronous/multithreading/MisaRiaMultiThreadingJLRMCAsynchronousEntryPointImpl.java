/*
 * Queues each asynchronous binary request as a task on a named bus and runs one control thread
 * that repeatedly walks every bus and has it execute its tasks. addAsynchronousBus creates each
 * bus and records it both in a map for lookup by name and in a list that fixes the order of the
 * walk. start() sets the run flag and starts the control thread. stop() clears the flag,
 * unregisters the thread wrapper, interrupts the thread and stops the buses in list order. Each
 * request gets its task id back before its socket is closed in the finally block.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.multithreading;

import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.base.MisaRiaBaseAbstractJLRMCAsynchronousMultiProcessEntryPoint;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.MisaRiaAsynchronousBus;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.task.MisaRiaAsynchronousTask;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.binary.MisaRiaBinaryInputOutputConverterImpl;
import com.misaria.impl.entrypoint.main.util.sender.MisaRiaOutputParameterSender;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.impl.util.thread.MisaRiaThreadActivityManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MisaRiaMultiThreadingJLRMCAsynchronousEntryPointImpl extends MisaRiaBaseAbstractJLRMCAsynchronousMultiProcessEntryPoint{

    /**
     * Holds one bus per name, and a repeated name replaces the earlier bus.
     */
    private Map<String , MisaRiaAsynchronousBus> busMap = new HashMap<>();
    /**
     * Holds names in registration order, duplicates included, so a name added twice is visited
     * twice per round and stopped twice.
     */
    private LinkedList<String> busNameList = new LinkedList<>();

    /**
     * It is volatile so the control thread sees the false written by stop() without locking.
     */
    private volatile boolean runControlThread = false;
    private int timerIntervalInMillis;
    /**
     * The thread is created once in the constructor, and a Java Thread can be started only once,
     * so calling start() again on this instance throws IllegalThreadStateException.
     */
    private Thread controlThread;
    /**
     * This is assigned inside the control thread's run(). It stays null until that thread has
     * begun, which is why stop() checks for null.
     */
    private MisaRiaThreadWrapper misaRiaThreadWrapper;
    private MisaRiaThreadActivityManager misaRiaThreadActivityManager;
    /**
     * One binary converter instance is passed to every bus on each executeTasks call.
     */
    protected MisaRiaInputOutputConverter misaRiaInputOutputConverter;


    private static final String ERROR_CODE_001 = "MisaRiaMultiThreadingAsynchronousEntryPointImpl.error.001";
    private static final String ERROR_CODE_002 = "MisaRiaMultiThreadingAsynchronousEntryPointImpl.error.002";

    public MisaRiaMultiThreadingJLRMCAsynchronousEntryPointImpl(int timerIntervalInMillis , boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
        this.timerIntervalInMillis = timerIntervalInMillis;
        // TaskControl is an inner class, so the thread reads this instance's flag, bus collections
        // and logger.
        controlThread = new Thread(new TaskControl());
        misaRiaInputOutputConverter = new MisaRiaBinaryInputOutputConverterImpl();
        misaRiaThreadActivityManager = MisaRiaThreadActivityManager.getInstance();
    }

    public MisaRiaMultiThreadingJLRMCAsynchronousEntryPointImpl(int timerIntervalInMillis) {
        // This constructor passes false for logPeriodicOnDebug.
        this(timerIntervalInMillis, false);
    }

    @Override
    public void start() {
        // The flag is set before the thread starts, so the loop condition holds on its first
        // check.
        runControlThread = true;
        controlThread.start();
    }

    @Override
    public void stop() {
        // Clearing the flag first lets the loop end. It also means the INFO branch below is the
        // one taken for a throwable from interrupt(), and failing buses are logged as INFO during
        // shutdown.
        runControlThread = false;
        if (misaRiaThreadWrapper != null) {
            misaRiaThreadActivityManager.unregisterThread(misaRiaThreadWrapper);
        }
        try {
            controlThread.interrupt();
        } catch (Throwable e) {
            if (runControlThread) {
                misaRiaLogger.log(3, LogMode.ERROR, "an error occurred during thread interrupted caused by:", e);
            } else {
                misaRiaLogger.log(32, LogMode.INFO, "control thread interrupted caused by stop command received");
            }
        }

        // Buses are looked up by name in registration order, and a throwable from the lookup is
        // logged without skipping the remaining buses.
        int size = busNameList.size();
        for (int i = 0; i < size; i++) {
            MisaRiaAsynchronousBus misaRiaAsynchronousBus = null;
            String busName = busNameList.get(i);
            try {
                misaRiaAsynchronousBus = busMap.get(busName);
            } catch (Throwable th) {
                misaRiaLogger.log(33, LogMode.ERROR, "an error occurred during getting element from bus name:" + busName + " list caused by:", th);
            }

            if (misaRiaAsynchronousBus!=null) {
                misaRiaAsynchronousBus.stop();
            }
        }
    }

    @Override
    public void doBinaryAsynchronousInternalEntry(Socket socket , byte[] misaRiaInputParameterAsByteArray , String applicationName , String serviceName , String methodName , String busName , String sessionId , String requestId) {
        MisaRiaAsynchronousTask misaRiaAsynchronousTask = null;
        boolean wasAnswerToClient = false;
        String taskId = null;
        try {
            // This id is stored in the task, returned to the client and placed in the error
            // message.
            taskId = MisaRiaSecurityUtil.getSecureRandomHexString();
            misaRiaAsynchronousTask = new MisaRiaAsynchronousTask(
                    taskId,
                    applicationName,
                    serviceName,
                    methodName,
                    busName,
                    sessionId,
                    requestId,
                    misaRiaInputParameterAsByteArray,
                    System.currentTimeMillis(),
                    0
            );

            // A missing bus gets only the error reply. Exceptions in the bus lookup or in addTask
            // are only logged here and do not stop the added-status reply below.
            try {
                MisaRiaAsynchronousBus misaRiaAsynchronousBus = busMap.get(busName);
                if (misaRiaAsynchronousBus == null) {
                    MisaRiaOutputParameterSender.sendErrorMessage(socket, "no bus:" + busName + " found during executing asynchronous microservice for application:" + applicationName +
                            " for service name:" + serviceName + " in " + getClass().getName(), ERROR_CODE_001, null);
                    return;
                } else {
                    misaRiaAsynchronousBus.addTask(misaRiaAsynchronousTask);
                }
            } catch (Throwable th) {
                misaRiaLogger.log(4, LogMode.ERROR, "an error occurred during add task:" + misaRiaAsynchronousTask + " into task list caused by:", th);
            }
            MisaRiaOutputParameterSender.sendCorrectAddedAsynchronousTaskStatus(socket, taskId);
            // This is set only after the status send returns, so the catch below can still answer
            // the client if that send fails.
            wasAnswerToClient = true;

            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(42, LogMode.DEBUG, "successfully added task:" + misaRiaAsynchronousTask + " into task list");
            }
        } catch (Throwable th) {
            misaRiaLogger.log(43, LogMode.ERROR, "unexpected error occurred during send correct executing status for task:" + misaRiaAsynchronousTask + " caused by:", th);

            if (!wasAnswerToClient) {
                String errorMessage = "";
                String stackTrace = "";

                // Silent message mode replaces the detailed text with a generic one, and silent
                // stack trace mode leaves stackTrace as the empty string.
                if (!isSilentErrorMessageMode) {
                    errorMessage = "unexpected error occurred during executing asynchronous task:" + taskId +
                            " for application:" + applicationName +
                            ",service name:" + serviceName +
                            ",method name:" + methodName +
                            ",sessionId:" + sessionId +
                            ",requestId:" + requestId +
                            ",bus name:" + busName +
                            " in " + this.getClass().getName() +
                            " caused by:" + th.getMessage();
                } else {
                    errorMessage = "unexpected error occurred during execute request, server is in silent message error mode, see logs for details";
                }

                if (!isSilentStackTraceMode) {
                    stackTrace = MisaRiaUtil.getStringFromThrowable(th);
                }
                MisaRiaOutputParameterSender.sendErrorMessage(socket, errorMessage, ERROR_CODE_002, stackTrace);
            }
        } finally {
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
        }
    }

    /**
     * The pool size, probe count and delay are passed unchanged to the bus constructor, and the
     * name is appended to the ordered list.
     */
    public void addAsynchronousBus(String busName , int threadPoolSize , int howManyProbe , int delayTimeInMillis) {
        busMap.put(busName , new MisaRiaAsynchronousBus(busName, threadPoolSize, howManyProbe, delayTimeInMillis));
        busNameList.addLast(busName);
    }

    class TaskControl implements Runnable {
        @Override
        public void run()
        {
            // The wrapper is built from this runnable and timerIntervalInMillis, and its error
            // callback sends errors to misaRiaLogger with code 6.
            misaRiaThreadWrapper = new MisaRiaThreadWrapper(this, timerIntervalInMillis, new MisaRiaThreadActivityLogger() {
                @Override
                public void logError(String message, Throwable th) {
                    misaRiaLogger.log(6, LogMode.ERROR, message, th);
                }
            });

            // The wrapper is registered here, and stop() unregisters the same one.
            misaRiaThreadActivityManager.registerThread(misaRiaThreadWrapper);

            while (runControlThread) {
                try
                {
                    // Each round begins with waitThread on the wrapper, before any bus is visited.
                    misaRiaThreadWrapper.waitThread();
                    // The size is read once per round, so a bus added during a round is visited
                    // only from the next round on.
                    int size = busNameList.size();
                    for (int i = 0; i < size; i++)
                    {
                        MisaRiaAsynchronousBus misaRiaAsynchronousBus = null;
                        String busName = busNameList.get(i);
                        try
                        {
                            misaRiaAsynchronousBus = busMap.get(busName);
                        }
                        catch (Throwable th)
                        {
                            misaRiaLogger.log(62, LogMode.ERROR, "an error occurred during getting element from bus name:" + busName + " list caused by:", th);
                        }

                        if (misaRiaAsynchronousBus != null) {
                            // Each bus has its own try, so a failure in one bus does not keep the
                            // later buses in the list from running in this round.
                            try
                            {
                                misaRiaAsynchronousBus.executeTasks(misaRiaProcessManager, misaRiaInputOutputConverter);
                            }
                            catch (Throwable th)
                            {
                                // Once stop() has cleared the flag, executeTasks failures are
                                // treated as shutdown and logged as INFO rather than ERROR.
                                if (runControlThread)
                                {
                                    misaRiaLogger.log(63, LogMode.ERROR, "can not executing tasks in asynchronous bus:" + misaRiaAsynchronousBus + " caused by:", th);
                                }
                                else
                                {
                                    misaRiaLogger.log(64, LogMode.INFO, "can not executing tasks in asynchronous bus:" + misaRiaAsynchronousBus + " quit from control task loop received");
                                }
                            }

                            // This debug line is written even when executeTasks threw.
                            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG) )
                            {
                                misaRiaLogger.log(65, LogMode.DEBUG, "executing tasks in asynchronous bus:" + misaRiaAsynchronousBus);
                            }
                        }
                        else
                        {
                            // A name in the list with no map entry is skipped with a warning for
                            // this round.
                            misaRiaLogger.log(66, LogMode.WARN, "bus name:" + busName + " not found tasks will not executed");
                        }
                    }

                }
                catch (Throwable th)
                {
                    // Any throwable from waitThread or the round is logged here, and the loop then
                    // checks the flag again and continues until stop() clears it.
                    misaRiaLogger.log(67, LogMode.ERROR, "an error occurred during executing control thread caused by:", th);
                }
            }
        }
    }
}
