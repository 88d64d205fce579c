/*
 * Periodically scans the memory-errors directory of each microservice in the process map and
 * reacts to leftover error files. While another heap increase is allowed, it archives those files,
 * raises the max heap in the service's primary and secondary JVM options and queues the service
 * for restart. Otherwise it records an event and deletes the files. Queued services are then
 * restarted through the injected callback, unless a process-manipulation lock is held. start
 * registers checkMemory as a repeating loop task and must run before stop, which stops that task
 * by the id start saved. Each run fills two candidate sets created in start, and they are cleared
 * at the end of every run.
 */
package com.misaria.impl.manager.microserviceprocess.helper.processmemory;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.configuration.microservice.additional.MisaRiaMicroserviceAdditionalConfigurationFromMainServer;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.manager.microserviceprocess.helper.processmemory.exception.MisaRiaProcessMemoryHelperException;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.loop.MisaRiaLoopManager;
import com.misaria.impl.util.loop.exception.MisaRiaLoopManagerException;
import com.misaria.impl.util.memory.MisaRiaMemoryUtil;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsAndResultFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.eventlog.MisaRiaEventLogManager;
import com.misaria.interfaces.manager.eventlog.type.MisaRiaEventLogType;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.wrapper.MisaRiaLockWrapper;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.memory.MisaRiaMemoryErrorBehaviourSettings;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.printstream.strategy.manager.main.MisaRiaMainServerPrintStreamManageStrategy;
import com.misaria.singleton.manager.MisaRiaSingletonManager;
import com.misaria.starter.logger.manager.ext.main.MisaRiaMainServerStarterLoggerManager;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MisaRiaProcessMemoryHelper {

    /**
     * When false, start only logs and registers no loop task, so the helper does nothing.
     */
    private boolean isCheckMemory;
    /**
     * Period passed to the loop manager; each checkMemory run is one tick of this interval.
     */
    private int howOftenCheckingMemoryErrorsInMillis;
    private MisaRiaLogger misaRiaLogger;
    /**
     * Its keys are the microservice names examined on each run; the map reference is stored as
     * given, so entries added or removed by its owner show up on later runs.
     */
    private Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap;
    /**
     * Looked up by microservice name for candidates; the configuration objects in it are changed
     * in place when heap options are raised.
     */
    private Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap;
    private MisaRiaMainServerStarterLoggerManager misaRiaStarterLoggerManager;
    private MisaRiaMainServerPrintStreamManageStrategy misaRiaMainServerPrintStreamManageStrategy;
    /**
     * Invoked with [PrintStream, String[] of microservice names] to perform the actual restart.
     */
    private MisaRiaCallbackWithArgsAndResultFunction misaRiaCallbackFunction;
    /**
     * Set by start and read by stop; it stays unset when memory checking is disabled.
     */
    private String loopManagerTaskId;
    private MisaRiaLoopManager misaRiaLoopManager;
    private MisaRiaLockManager misaRiaLockManager;
    private MisaRiaEventLogManager misaRiaEventLogManager;

    /**
     * Only stores the caller's maps and callback and looks up shared managers; the print stream
     * strategy is read once here and reused when archiving or deleting fails.
     */
    public MisaRiaProcessMemoryHelper(boolean isCheckMemory, int howOftenCheckingMemoryErrorsInMillis, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap,
                                     MisaRiaCallbackWithArgsAndResultFunction misaRiaCallbackFunction) {

        // The cast fails if the singleton registered under this name is not a
        // MisaRiaMainServerStarterLoggerManager.
        this.misaRiaStarterLoggerManager = (MisaRiaMainServerStarterLoggerManager) MisaRiaSingletonManager.getInstanceObjectByName("serverStarterLoggerContainer");
        this.isCheckMemory = isCheckMemory;
        this.howOftenCheckingMemoryErrorsInMillis = howOftenCheckingMemoryErrorsInMillis;

        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

        this.processMap = processMap;
        this.jvmProcessConfigurationMap = jvmProcessConfigurationMap;

        this.misaRiaCallbackFunction = misaRiaCallbackFunction;

        this.misaRiaLoopManager = MisaRiaLoopManager.getInstance();
        this.misaRiaLockManager = MisaRiaSystemContainer.getInstance().getMisaRiaLockManager();
        this.misaRiaEventLogManager = MisaRiaSystemContainer.getInstance().getMisaRiaEventLogManager();

        this.misaRiaMainServerPrintStreamManageStrategy = this.misaRiaStarterLoggerManager.getMisaRiaMainServerPrintStreamManageStrategy();
    }

    /**
     * The two sets are allocated once here and captured by the loop callback, so every run reuses
     * the same instances; checkMemory empties them in its finally block.
     */
    public void start() throws MisaRiaProcessMemoryHelperException {
        if (isCheckMemory) {

            this.misaRiaLogger.log(2, LogMode.INFO, "start check processes memory function is necessary");

            Set<String> potentialProcessToRestartSet = new HashSet<>();
            Set<String> processToRestartSet = new HashSet<>();

            try {
                // The returned id is kept so that stop can cancel exactly this task.
                this.loopManagerTaskId = this.misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {
                    @Override
                    public void call() {
                        checkMemory(potentialProcessToRestartSet, processToRestartSet);
                    }
                }, this.howOftenCheckingMemoryErrorsInMillis, this.misaRiaLogger);
            } catch (MisaRiaLoopManagerException e) {
                throw new MisaRiaProcessMemoryHelperException("an error occurred during starting checkMemory function caused by:", e);
            }
        } else {
            this.misaRiaLogger.log(23, LogMode.INFO, "start check processes memory function is not necessary now");
        }
    }

    /**
     * Relies on start having registered a task; when memory checking is disabled, no id was ever
     * stored.
     */
    public void stop() throws MisaRiaProcessMemoryHelperException {
        try {
            this.misaRiaLoopManager.stopFunction(this.loopManagerTaskId);
        } catch (MisaRiaLoopManagerException e) {
            throw new MisaRiaProcessMemoryHelperException("an error occurred during stopping checkMemory function caused by:", e);
        }
    }

    /**
     * Runs in four phases: skip if a health check holds the lock, collect candidates whose errors
     * directory has files, raise memory or purge errors per candidate, then restart the queued
     * services through the callback.
     */
    private void checkMemory(Set<String> potentialProcessToRestartSet, Set<String> processToRestartSet) {
        try {
            // A run is skipped entirely while the health-check lock is held, so memory handling
            // never overlaps a health check.
            MisaRiaLockWrapper misaRiaLockWrapper = this.misaRiaLockManager.getLock(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK);
            if (misaRiaLockWrapper.isLocked()) {
                if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    this.misaRiaLogger.log(4, LogMode.DEBUG, "check memory processes operation is quit caused by another process:" + misaRiaLockWrapper.getMisaRiaLockedOperationType() + " locked this operation");
                }
                return;
            }

            // The keys are copied to an array, so the loop below walks a fixed snapshot even if
            // processMap changes during the run.
            Set<String> keySet = this.processMap.keySet();
            String[] runningMicroservices = keySet.toArray(new String[keySet.size()]);

            MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();

            if (runningMicroservices == null) {
                return;
            }

            // A service becomes a candidate only if its errors directory exists and is non-empty;
            // for example, with services a and b where only a's directory holds files, only a is
            // added.
            for (String microserviceName : runningMicroservices) {
                MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaMainServerContainer.getMisaRiaMicroserviceConfiguration(microserviceName);
                // A service with no configuration is logged and skipped, and the scan goes on with
                // the rest.
                if (misaRiaMicroserviceConfiguration == null) {
                    this.misaRiaLogger.log(42, LogMode.ERROR, "configuration for microservice:" + microserviceName + " is null");
                } else {
                    MisaRiaMicroserviceAdditionalConfigurationFromMainServer misaRiaMicroserviceAdditionalConfigurationFromMainServer = misaRiaMicroserviceConfiguration.getMisaRiaMicroserviceAdditionalConfigurationFromMainServer();
                    String memoryErrorsPath = misaRiaMicroserviceAdditionalConfigurationFromMainServer.getMemoryErrorsPath();
                    if (MisaRiaFileUtil.isDirectoryExists(memoryErrorsPath)) {
                        if (!MisaRiaFileUtil.isEmptyDirectory(memoryErrorsPath)) {
                            if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                                this.misaRiaLogger.log(43, LogMode.DEBUG, "memory errors directory:" + memoryErrorsPath + " for microservice:" + microserviceName + " is not empty");
                            }
                            potentialProcessToRestartSet.add(microserviceName);
                        }
                    }
                }
            }

            // With no error files anywhere, the run ends before any lock, file or callback work.
            if ((potentialProcessToRestartSet.size()) <= 0) {
                return;
            }

            for (String microserviceName : potentialProcessToRestartSet) {

                // Every candidate is expected to have a JVM configuration; a null here throws,
                // which the outer catch logs, ending the whole run.
                MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = this.jvmProcessConfigurationMap.get(microserviceName);
                MisaRiaMemoryErrorBehaviourSettings misaRiaMemoryErrorBehaviourSettings = misaRiaJVMProcessConfiguration.getMisaRiaMemoryOverFlowBehaviourSettings();

                MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaMainServerContainer.getMisaRiaMicroserviceConfiguration(microserviceName);
                MisaRiaMicroserviceAdditionalConfigurationFromMainServer misaRiaMicroserviceAdditionalConfigurationFromMainServer = misaRiaMicroserviceConfiguration.getMisaRiaMicroserviceAdditionalConfigurationFromMainServer();
                String memoryErrorsPath = misaRiaMicroserviceAdditionalConfigurationFromMainServer.getMemoryErrorsPath();

                String[] errorFileNamesRestartBasedOn;

                // File names are captured before the files are moved or deleted, so the event log
                // can still list them; a null listing leaves an empty array.
                File[] arrayFilesWithErrors = MisaRiaFileUtil.getFilesFromDirectory(memoryErrorsPath);
                errorFileNamesRestartBasedOn = new String[0];
                List<String> listFileNames = new LinkedList<>();

                if (arrayFilesWithErrors != null) {
                    for (File file : arrayFilesWithErrors) {
                        listFileNames.add(file.getName());
                    }
                    errorFileNamesRestartBasedOn = listFileNames.toArray(new String[0]);
                }

                // Chooses between raising the heap and restarting, or giving up on further
                // increases for this service.
                if (MisaRiaMemoryUtil.isAvailablePercentageIncrease(misaRiaMemoryErrorBehaviourSettings)) {
                    String memoryArchiveErrorsPath = misaRiaMicroserviceAdditionalConfigurationFromMainServer.getMemoryErrorsArchivePath();
                    try {
                        // Archiving comes first; if it fails, the error is written to a fresh
                        // restart log stream and the service is skipped for this run with no heap
                        // change and no restart.
                        MisaRiaFileUtil.moveDirectoryContentTo(memoryErrorsPath, memoryArchiveErrorsPath);
                    } catch (MisaRiaFileUtilException e) {

                        PrintStream restartLogPrintStream = null;

                        try {
                            restartLogPrintStream = this.misaRiaMainServerPrintStreamManageStrategy.getNewMemoryErrorRestartPrintStream();
                            restartLogPrintStream.println("an error occurred during moving memory error content caused by:");
                            e.printStackTrace(restartLogPrintStream);
                        } catch (Exception restartLogException) {
                            //ignore
                        } finally {
                            if (restartLogPrintStream != null) {
                                restartLogPrintStream.close();
                            }
                        }

                        continue;
                    }

                    // Raises the max heap and bumps the probe counter inside the settings object,
                    // so the value read next is the new max heap.
                    MisaRiaMemoryUtil.increaseJVMMemorySettingAndCounter(misaRiaMemoryErrorBehaviourSettings);

                    long newXMXInBytes = misaRiaMemoryErrorBehaviourSettings.getXmxInBytes();

                    String jvmOpts_primary = misaRiaJVMProcessConfiguration.getPrimaryJvmOptions();
                    String jvmOpts_secondary = misaRiaJVMProcessConfiguration.getSecondaryJvmOptions();

                    // Both option strings are rewritten with the same new max heap, keeping
                    // primary and secondary launches consistent.
                    String newJvmOpts_primary = MisaRiaMemoryUtil.getNewMemoryAllocationAsJVMDefinition(jvmOpts_primary, newXMXInBytes, this.misaRiaLogger);
                    String newJvmOpts_secondary = MisaRiaMemoryUtil.getNewMemoryAllocationAsJVMDefinition(jvmOpts_secondary, newXMXInBytes, this.misaRiaLogger);

                    if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        this.misaRiaLogger.log(44, LogMode.DEBUG, "new values for configuration start params for primary:[" + newJvmOpts_primary + "] and secondary:[" + newJvmOpts_secondary + "]");
                    }

                    // The new options are stored on the shared configuration object, so they
                    // persist in jvmProcessConfigurationMap for later runs.
                    misaRiaJVMProcessConfiguration.setPrimaryJvmOptions(newJvmOpts_primary);
                    misaRiaJVMProcessConfiguration.setSecondaryJvmOptions(newJvmOpts_secondary);

                    // Only services whose files were archived and whose options were raised reach
                    // the restart phase.
                    processToRestartSet.add(microserviceName);

                    // Recorded before the restart, with the new options, the source file names and
                    // the probe counter, so the cause is logged even if the restart fails.
                    this.misaRiaEventLogManager.putLog(MisaRiaEventLogType.MEMORY_ERROR_WITH_RESTART_BEFORE,
                            "microservice:" + microserviceName + " is ready to restart with new memory allocation" +
                                    " (new jvm_primary start params:" + newJvmOpts_primary + ", new jvm_secondary start params:" + newJvmOpts_secondary + ")" + ", error files list process restart based on:" + Arrays.toString(errorFileNamesRestartBasedOn) + " restart counter:" + misaRiaMemoryErrorBehaviourSettings.getProbeCounter()
                    );

                } else {
                    // Limit reached: the service is not restarted, and only the event and the
                    // cleanup below happen.
                    if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        this.misaRiaLogger.log(46, LogMode.DEBUG, "there is maximum probe count to restart application with new memory allocation:" + misaRiaMemoryErrorBehaviourSettings);
                    }

                    //As last thing to do here is deleted error files but before that saved message to event logger channel

                    this.misaRiaEventLogManager.putLog(MisaRiaEventLogType.MEMORY_ERROR_WITHOUT_RESTART,
                            "microservice:" + microserviceName + " has memory errors but maximum amount of restarts process was reached" +
                                    ", source error files:" + Arrays.toString(errorFileNamesRestartBasedOn) + " will be deleted");

                    try {
                        // Emptying the directory stops the same files from making this service a
                        // candidate again on the next tick.
                        MisaRiaFileUtil.deleteRecursiveContent(memoryErrorsPath, false);
                    } catch (MisaRiaFileUtilException e) {

                        PrintStream restartLogPrintStream = null;

                        try {
                            restartLogPrintStream = this.misaRiaMainServerPrintStreamManageStrategy.getNewMemoryErrorRestartPrintStream();
                            restartLogPrintStream.println("an error occurred during deleting memory error content caused by:");
                            e.printStackTrace(restartLogPrintStream);
                        } catch (Exception restartLogException) {
                            //ignore
                        } finally {
                            if (restartLogPrintStream != null) {
                                restartLogPrintStream.close();
                            }
                        }
                    }
                }
            }

            // When every candidate ended in the give-up or archive-failure path, there is nothing
            // to restart.
            if (processToRestartSet.size() <= 0) {
                return;
            }

            // Restart happens only while no other operation holds the OS-process-manipulation
            // lock; otherwise the names are only logged and then cleared in the finally block.
            misaRiaLockWrapper = this.misaRiaLockManager.getLock(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION);
            if (!misaRiaLockWrapper.isLocked()) {
                String[] applicationNameToRestartArray = processToRestartSet.toArray(new String[processToRestartSet.size()]);

                PrintStream restartLogPrintStream = null;

                try {
                    MisaRiaMainServerPrintStreamManageStrategy misaRiaMainServerPrintStreamManageStrategy = this.misaRiaStarterLoggerManager.getMisaRiaMainServerPrintStreamManageStrategy();

                    // Each restart batch gets a new log stream, which is handed to the callback
                    // and closed afterwards.
                    restartLogPrintStream = misaRiaMainServerPrintStreamManageStrategy.getNewMemoryErrorRestartPrintStream();
                    // Callback contract: the arguments are [PrintStream, String[] of microservice
                    // names], and the result must be a MisaRiaOperationOnMicroserviceSummary. Any
                    // other type throws and is caught by the outer catch.
                    MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = (MisaRiaOperationOnMicroserviceSummary) this.misaRiaCallbackFunction.call(new Object[]{restartLogPrintStream, applicationNameToRestartArray});
                    // The callback's summary is logged after the restart, pairing with the
                    // before-restart events above.
                    this.misaRiaEventLogManager.putLog(MisaRiaEventLogType.MEMORY_ERROR_WITH_RESTART_AFTER, "microservices:" + processToRestartSet + " statuses after restarted function - " + misaRiaOperationOnMicroserviceSummary);
                } finally {
                    // The stream is flushed and closed even if the callback throws; a failure
                    // while closing is only logged.
                    if (restartLogPrintStream != null) {
                        try {
                            restartLogPrintStream.flush();
                            restartLogPrintStream.close();
                        } catch (Exception e) {
                            this.misaRiaLogger.log(45, LogMode.ERROR, "an error occurred during closing restart output stream caused by:", e);
                        }
                    }
                }
            } else {
                if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                    this.misaRiaLogger.log(47, LogMode.DEBUG, "can not restart processes:" + processToRestartSet + " caused by another process:" + misaRiaLockWrapper.getMisaRiaLockedOperationType() + " locked this operation");
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps any failure inside this run; it is logged, and the next
            // tick starts again from the scan.
            this.misaRiaLogger.log(47, LogMode.ERROR, "an error occurred during executing control memory errors caused by:", e);
        } finally {
            // Clearing here means every run starts with empty sets, whichever return or exception
            // ended this one.
            potentialProcessToRestartSet.clear();
            processToRestartSet.clear();
        }
    }
}
