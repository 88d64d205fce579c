/*
 * Turns each asynchronous binary request into a task with a random hex id and adds it to the cycle
 * task list bus registered under the request's bus name, then replies to the client with that task
 * id. Buses are registered through addMisaRiaCycleTaskListBus. start() starts the parent, then
 * gives each bus the inherited process manager and a shared binary converter before starting it.
 * stop() stops the parent and then every bus. Every request path ends with the socket closed in
 * the finally block, including the early return for an unknown bus.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.cycle;

import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.base.MisaRiaBaseAbstractJLRMCAsynchronousMultiProcessEntryPoint;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.bus.MisaRiaCycleTaskListBus;
import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.task.MisaRiaAsynchronousTask;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.binary.MisaRiaBinaryInputOutputConverterImpl;
import com.misaria.impl.entrypoint.main.util.sender.MisaRiaOutputParameterSender;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class MisaRiaCycleListJLRMCAsynchronousEntryPointImpl extends MisaRiaBaseAbstractJLRMCAsynchronousMultiProcessEntryPoint {

    /**
     * Error code sent when no bus is registered under the requested bus name.
     */
    protected static final String MisaRiaCycleListBinaryAsynchronousEntryPointImpl_ERROR_CODE_001 = "MisaRiaCycleListBinaryAsynchronousEntryPointImpl.error.001";
    /**
     * Error code sent when an unexpected failure happens before any reply reached the client.
     */
    protected static final String MisaRiaCycleListBinaryAsynchronousEntryPointImpl_ERROR_CODE_002 = "MisaRiaCycleListBinaryAsynchronousEntryPointImpl.error.002";

    /**
     * Keyed by bus name and read by request handling, start() and stop() with no locking here;
     * registering a name twice replaces the earlier bus.
     */
    protected Map<String , MisaRiaCycleTaskListBus> misaRiaCycleTaskListBusMap = new HashMap<>();
    /**
     * One converter instance is handed to every bus in start(), so all buses share it.
     */
    protected MisaRiaInputOutputConverter misaRiaInputOutputConverter = new MisaRiaBinaryInputOutputConverterImpl();

    public MisaRiaCycleListJLRMCAsynchronousEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
    }

    public MisaRiaCycleListJLRMCAsynchronousEntryPointImpl() {
        // The default constructor passes true for logPeriodicOnDebug.
        this(true);
    }

    @Override
    public void doBinaryAsynchronousInternalEntry(Socket socket, byte[] misaRiaInputParameterAsByteArray, String applicationName, String serviceName, String methodName, String busName, String sessionId, String requestId) {
        MisaRiaAsynchronousTask misaRiaAsynchronousTask = null;
        boolean wasAnswerToClient = false;
        String taskId = null;
        try {
            // The same id goes into the task, the success reply and the error message, so the
            // client can refer to the queued task by it.
            taskId = MisaRiaSecurityUtil.getSecureRandomHexString();
            misaRiaAsynchronousTask = new MisaRiaAsynchronousTask(taskId, applicationName, serviceName, methodName, busName, sessionId, requestId, misaRiaInputParameterAsByteArray, System.currentTimeMillis(), 0);
            // An unknown bus gets only an error reply. Failures in addTask are only logged here and
            // do not stop the added-status reply below.
            try {
                MisaRiaCycleTaskListBus misaRiaCycleTaskListBus = misaRiaCycleTaskListBusMap.get(busName);
                if (misaRiaCycleTaskListBus == null) {
                    MisaRiaOutputParameterSender.sendErrorMessage(socket, "no bus:" + busName + " found during executing asynchronous microservice for application:" + applicationName + " for service name:" + serviceName + " in " + this.getClass().getName(), MisaRiaCycleListBinaryAsynchronousEntryPointImpl_ERROR_CODE_001, null);
                    return;
                } else {
                    misaRiaCycleTaskListBus.addTask(misaRiaAsynchronousTask);
                }
            } catch (Throwable th) {
                misaRiaLogger.log(2, LogMode.ERROR, "an error occurred during adding task:" + misaRiaAsynchronousTask + " into task list caused by:", th);
            }
            MisaRiaOutputParameterSender.sendCorrectAddedAsynchronousTaskStatus(socket, taskId);
            // This is set only after the status send returns, so the catch below still answers the
            // client if that send throws.
            wasAnswerToClient = true;
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(22, LogMode.DEBUG, "successfully added task:" + misaRiaAsynchronousTask + " into task list");
            }
        } catch (Throwable th) {
            misaRiaLogger.log(23, LogMode.ERROR, "unexpected error occurred during send correct executing status for task:" + misaRiaAsynchronousTask + " caused by:", th);

            // This guard keeps a second message off a socket that already carried the added-status
            // reply.
            if (!wasAnswerToClient) {
                String errorMessage = "";
                String stackTrace = "";

                // Silent message mode swaps the detailed text for a generic one, and silent stack
                // trace mode leaves stackTrace as the empty string.
                if (!isSilentErrorMessageMode) {
                    errorMessage = "unexpected error occurred during executing asynchronous task:" + taskId + " for application:" + applicationName + ",service name:" + serviceName + ",method name:" + methodName + ",sessionId:" + sessionId + ",requestId:" + requestId + ",bus name:" + busName + " in " + this.getClass().getName() + " caused by:" + th.getMessage();
                } else {
                    errorMessage = "unexpected error occurred during execute request, server is in silent message error mode, see logs for details";
                }

                if (!isSilentStackTraceMode) {
                    stackTrace = MisaRiaUtil.getStringFromThrowable(th);
                }
                MisaRiaOutputParameterSender.sendErrorMessage(socket, errorMessage, MisaRiaCycleListBinaryAsynchronousEntryPointImpl_ERROR_CODE_002, stackTrace);
            }
        } finally {
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
        }
    }

    /**
     * Buses added after start() are not wired with the process manager and converter, because only
     * start() does that.
     */
    public void addMisaRiaCycleTaskListBus(String name , MisaRiaCycleTaskListBus misaRiaCycleTaskListBus) {
        misaRiaCycleTaskListBusMap.put(name , misaRiaCycleTaskListBus);
    }

    @Override
    public void start() {
        // The parent starts first, and only then is each bus given misaRiaProcessManager and the
        // converter, in that order, before its own start().
        super.start();
        for (Map.Entry<String , MisaRiaCycleTaskListBus> entry: misaRiaCycleTaskListBusMap.entrySet() ) {
            MisaRiaCycleTaskListBus misaRiaCycleTaskListBus = entry.getValue();
            misaRiaCycleTaskListBus.setMisaRiaMultiProcessManager(misaRiaProcessManager);
            misaRiaCycleTaskListBus.setMisaRiaInputOutputConverter(misaRiaInputOutputConverter);
            misaRiaCycleTaskListBus.start();
        }
    }

    @Override
    public void stop() {
        // Buses are stopped after the parent, in HashMap iteration order, which is not the order
        // they were added.
        super.stop();
        for (Map.Entry<String , MisaRiaCycleTaskListBus> entry: misaRiaCycleTaskListBusMap.entrySet() ) {
            MisaRiaCycleTaskListBus misaRiaCycleTaskListBus = entry.getValue();
            misaRiaCycleTaskListBus.stop();
        }
    }

    @Override
    public String toString() {
        return "MisaRiaCycleListBinaryAsynchronousEntryPointImpl{" +
                "misaRiaCycleTaskListBusMap=" + misaRiaCycleTaskListBusMap +
                '}';
    }

}
