/*
 * Periodically finds technical processes whose recorded pid is dead although their executor still
 * reports them running, and restarts them through a caller-supplied callback (stop, then start).
 * start registers checkTechnicalProcesses with the shared loop manager at the configured period,
 * but only when checking is enabled. stop cancels that task by its stored id. Each run first backs
 * off if the health-check lock is held, then collects the dead processes into a set that is reused
 * across runs. It restarts them only when the OS-process-manipulation lock is not held, and clears
 * the set at the end. Errors inside a run are logged rather than thrown.
 */
package com.misaria.impl.manager.technicalprocess.helper;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.manager.technicalprocess.executor.MisaRiaTechnicalProcessExecutor;
import com.misaria.impl.manager.technicalprocess.helper.exception.MisaRiaTechnicalProcessKeeperHelperException;
import com.misaria.impl.util.loop.MisaRiaLoopManager;
import com.misaria.impl.util.loop.exception.MisaRiaLoopManagerException;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsAndResultFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.eventlog.MisaRiaEventLogManager;
import com.misaria.interfaces.manager.eventlog.type.MisaRiaEventLogType;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.wrapper.MisaRiaLockWrapper;
import com.misaria.interfaces.manager.technicalprocess.technical.operation.MisaRiaOperationOnTechnicalSummary;
import com.misaria.printstream.strategy.manager.main.MisaRiaMainServerPrintStreamManageStrategy;
import com.misaria.singleton.manager.MisaRiaSingletonManager;
import com.misaria.starter.logger.manager.ext.main.MisaRiaMainServerStarterLoggerManager;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MisaRiaTechnicalProcessKeeperHelper {

    private boolean isCheckProcess;
    private int howOftenCheckingProcessInMillis;

    private MisaRiaLogger misaRiaLogger;

    private Map<String, MisaRiaTechnicalProcessExecutor> misaRiaTechnicalProcessExecutorMap;

    /**
     * Field initializers run during construction, so this lookup and cast happen for each new
     * instance. A registered object of another type makes the constructor fail with
     * ClassCastException.
     */
    private MisaRiaMainServerStarterLoggerManager misaRiaStarterLoggerManager = (MisaRiaMainServerStarterLoggerManager) MisaRiaSingletonManager.getInstanceObjectByName("serverStarterLoggerContainer");

    /**
     * Called with the arguments (process name, command, print stream). Its result is cast to
     * MisaRiaOperationOnTechnicalSummary in the restart loop.
     */
    private MisaRiaCallbackWithArgsAndResultFunction executeCommandOnProcessCallbackFunction;

    /**
     * Set only by start, and only when checking is enabled. stop passes it unchanged, so it is
     * null if no task was ever registered.
     */
    private String loopManagerTaskId;

    /**
     * Passed to MisaRiaOSUtil.isProcessAliveById as the time allowed for the OS to answer.
     */
    private int responseOSTimeToCheckProcessAliveInMillis;

    private MisaRiaLoopManager misaRiaLoopManager;
    private MisaRiaEventLogManager misaRiaEventLogManager;
    private MisaRiaLockManager misaRiaLockManager;

    /**
     * The executor map is stored by reference, so changes the owner makes later are visible to the
     * checks. The system-container services are fetched once, here.
     */
    public MisaRiaTechnicalProcessKeeperHelper(boolean isCheckProcess, int howOftenCheckingProcessInMillis, int responseOSTimeToCheckProcessAliveInMillis, Map<String, MisaRiaTechnicalProcessExecutor> misaRiaTechnicalProcessExecutorMap, MisaRiaCallbackWithArgsAndResultFunction executeCommandOnProcessCallbackFunction) {
        this.isCheckProcess = isCheckProcess;
        this.howOftenCheckingProcessInMillis = howOftenCheckingProcessInMillis;
        this.responseOSTimeToCheckProcessAliveInMillis = responseOSTimeToCheckProcessAliveInMillis;
        this.misaRiaTechnicalProcessExecutorMap = misaRiaTechnicalProcessExecutorMap;
        this.executeCommandOnProcessCallbackFunction = executeCommandOnProcessCallbackFunction;

        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.misaRiaEventLogManager = MisaRiaSystemContainer.getInstance().getMisaRiaEventLogManager();
        this.misaRiaLockManager = MisaRiaSystemContainer.getInstance().getMisaRiaLockManager();
        this.misaRiaLoopManager = MisaRiaLoopManager.getInstance();
    }

    public void start() throws MisaRiaTechnicalProcessKeeperHelperException {
        if (this.isCheckProcess) {
            this.misaRiaLogger.log(2, LogMode.INFO, "start check technical processes state function is necessary");
            // The callback captures this one set, and every run reuses it. checkTechnicalProcesses
            // clears the set in its finally block, so entries do not carry over from one run to
            // the next.
            final Set<TechnicalProcessInformation> processToStartSet = new HashSet<TechnicalProcessInformation>();
            try {
                // The loop manager is given the period in milliseconds, and the id it returns is
                // what stop needs to cancel the task.
                this.loopManagerTaskId = this.misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {
                    public void call() {
                        checkTechnicalProcesses(processToStartSet);
                    }
                }, this.howOftenCheckingProcessInMillis, misaRiaLogger);
            } catch (MisaRiaLoopManagerException e) {
                throw new MisaRiaTechnicalProcessKeeperHelperException("an error occurred during starting checkTechnicalProcesses function caused by:", e);
            }
        } else {
            this.misaRiaLogger.log(23, LogMode.INFO, "start check technical processes state function is not necessary now");
        }
    }

    /**
     * When checking was disabled, this still calls stopFunction, with a null id.
     */
    public void stop() throws MisaRiaTechnicalProcessKeeperHelperException {
        try {
            this.misaRiaLoopManager.stopFunction(this.loopManagerTaskId);
        } catch (MisaRiaLoopManagerException e) {
            throw new MisaRiaTechnicalProcessKeeperHelperException("an error occurred during stopping checkTechnicalProcesses function caused by:", e);
        }
    }

    private void checkTechnicalProcesses(Set<TechnicalProcessInformation> processToStartSet) {
        try {
            // The health-check lock is only tested here, not taken. If another operation holds it,
            // the whole run is skipped and nothing is queued.
            MisaRiaLockWrapper misaRiaLockWrapper = this.misaRiaLockManager.getLock(MisaRiaLockType.TECHNICAL_PROCESS_HEALTH_CHECK);

            if (misaRiaLockWrapper.isLocked()) {
                if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    this.misaRiaLogger.log(4, LogMode.DEBUG, "check alive technical processes operation is quit caused by another process:" + misaRiaLockWrapper.getMisaRiaLockedOperationType() + " locked this operation");
                }
                return;
            }

            Set<Map.Entry<String, MisaRiaTechnicalProcessExecutor>> entrySet = this.misaRiaTechnicalProcessExecutorMap.entrySet();

            if (entrySet != null) {
                for (Map.Entry<String, MisaRiaTechnicalProcessExecutor> entry : entrySet) {
                    String processName = entry.getKey();
                    MisaRiaTechnicalProcessExecutor misaRiaTechnicalProcessExecutor = entry.getValue();

                    String processId = misaRiaTechnicalProcessExecutor.getProcessId();

                    // A null, empty or "none" id means there is no pid to probe, so such processes
                    // are neither checked nor restarted.
                    if (processId != null && !processId.equals("") && !processId.equals("none")) {
                        boolean isProcessAlive = MisaRiaOSUtil.isProcessAliveById(processId, this.responseOSTimeToCheckProcessAliveInMillis);
                        // A dead pid whose executor is not flagged as running is only logged, not
                        // queued.
                        if (!isProcessAlive) {

                            this.misaRiaEventLogManager.putLog(MisaRiaEventLogType.PROCESS_PID_IS_NOT_ALIVE, "technical process:" + processName + " described by pid:" + processId + " is not alive");
                            // process with this pid is dead, check if technical process is still marked as running
                            if (misaRiaTechnicalProcessExecutor.isProcessRunning()) {
                                // if is running (mean it was stopped outside misaria) and process with such pid has died then restart it
                                TechnicalProcessInformation technicalProcessInformation = new TechnicalProcessInformation();
                                technicalProcessInformation.processName = processName;
                                technicalProcessInformation.pid = processId;
                                processToStartSet.add(technicalProcessInformation);
                                this.misaRiaEventLogManager.putLog(MisaRiaEventLogType.PROCESS_PID_IS_NOT_ALIVE_ADD_TO_RESTART_LIST, "technical process:" + processName + " described by pid:" + processId + " is not alive and has is running flag set to true so add them to restart list");
                            }
                        }
                    }
                }
            }

            // When nothing is queued, the manipulation lock is not consulted and no print stream
            // is opened.
            if (processToStartSet.size() <= 0) return;

            // This lock is also only queried. Restarts go ahead only if nobody holds it right now.
            // Otherwise the finally block drops the queued entries, and the next run finds them
            // again if the pid is still dead and the flag still set.
            misaRiaLockWrapper = this.misaRiaLockManager.getLock(MisaRiaLockType.TECHNICAL_OS_PROCESS_MANIPULATION);

            if (!misaRiaLockWrapper.isLocked()) {
                this.misaRiaEventLogManager.putLog(MisaRiaEventLogType.START_TECHNICAL_PROCESSES_STOPPED_OUTSIDE_MISARIA_BEFORE, "technical processes ready to start due to being stopped outside misaria:" + processToStartSet);
                PrintStream startLogPrintStream = null;
                try {
                    MisaRiaMainServerPrintStreamManageStrategy misaRiaMainServerPrintStreamManageStrategy = misaRiaStarterLoggerManager.getMisaRiaMainServerPrintStreamManageStrategy();
                    // One fresh stream serves every stop and start in this run. The finally block
                    // below flushes and closes it, even when a callback throws.
                    startLogPrintStream = misaRiaMainServerPrintStreamManageStrategy.getNewProcessStartPrintStream();

                    for (TechnicalProcessInformation technicalProcessInformation : processToStartSet) {
                        // For each entry the callback is called with the arguments (name, command,
                        // stream), stop first and then start. Its result must be a
                        // MisaRiaOperationOnTechnicalSummary, or the cast fails and the remaining
                        // entries are skipped.
                        MisaRiaOperationOnTechnicalSummary misaRiaOperationOnTechnicalSummaryStop = (MisaRiaOperationOnTechnicalSummary) this.executeCommandOnProcessCallbackFunction.call(new Object[]{technicalProcessInformation.processName, "stop", startLogPrintStream});
                        // Example: with queued processes A and B, the calls run A stop, A start, B
                        // stop, B start. If any call throws, the remaining entries are skipped and
                        // the outer catch logs the error.
                        MisaRiaOperationOnTechnicalSummary misaRiaOperationOnTechnicalSummaryStart = (MisaRiaOperationOnTechnicalSummary) this.executeCommandOnProcessCallbackFunction.call(new Object[]{technicalProcessInformation.processName, "start", startLogPrintStream});
                        this.misaRiaEventLogManager.putLog(MisaRiaEventLogType.START_TECHNICAL_PROCESSES_STOPPED_OUTSIDE_MISARIA_AFTER, "technical processes:" + processToStartSet + " after restarted function due to being stopped outside misaria:" + processToStartSet + ", stop summary:" + misaRiaOperationOnTechnicalSummaryStop + ", start summary:" + misaRiaOperationOnTechnicalSummaryStart);
                    }

                } finally {
                    if (startLogPrintStream != null) {
                        try {
                            startLogPrintStream.flush();
                            startLogPrintStream.close();
                        } catch (Exception e) {
                            // A close failure is only logged, so it cannot replace an exception
                            // already leaving the restart loop.
                            this.misaRiaLogger.log(43, LogMode.ERROR, "an error occurred during closing start new technical process output stream caused by:", e);
                        }
                    }
                }
            } else {
                if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    this.misaRiaLogger.log(42, LogMode.DEBUG, "can not start technical processes:" + processToStartSet + " caused by another process:" + misaRiaLockWrapper.getMisaRiaLockedOperationType() + " locked this operation");
                }
            }
        } catch (Throwable t) {
            // Everything, Errors included, is logged here, so nothing propagates out of the loop
            // manager's callback.
            this.misaRiaLogger.log(44, LogMode.ERROR, "an error occurred during checking technical processes caused by:", t);
        } finally {
            // Clearing here runs on every exit path, including the early returns, so the shared
            // set is empty when the next run starts.
            processToStartSet.clear();
        }
    }

    /**
     * This inner class does not override equals or hashCode, so the HashSet tells entries apart by
     * identity. Each map entry adds at most one object per run. toString labels the pid "old pid"
     * because it is the pid found dead.
     */
    class TechnicalProcessInformation {
        String processName;
        String pid;

        @Override
        public String toString() {
            return "TechnicalProcessInformation{" +
                    "processName='" + processName + '\'' +
                    ", old pid='" + pid + '\'' +
                    '}';
        }
    }
}
