/*
 * Manages microservices that run as separate OS processes. It stores their JVM configurations,
 * starts them in start-priority order, stops them gracefully or by force, deletes their files and
 * receives new builds as chunked zip uploads. Two of its concurrent maps are handed to the memory
 * and keeper helpers, which call back into restart, start and stop. Start, stop and terminate take
 * the health-check lock and then the OS-manipulation lock; removal and distribution take the disk
 * lock. A caller that cannot get the lock receives an empty summary. Every state change is
 * recorded in the information detail map through setCurrentProcessState.
 */
package com.misaria.impl.manager.microserviceprocess.impl.base;

import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.helper.process.exception.MisaRiaCommandExecutingException;
import com.misaria.impl.manager.microserviceprocess.helper.process.exception.MisaRiaProcessHelperException;
import com.misaria.impl.manager.microserviceprocess.helper.process.output.MisaRiaProcessHelperOutput;
import com.misaria.impl.manager.microserviceprocess.helper.processkeeper.MisaRiaProcessKeeperHelper;
import com.misaria.impl.manager.microserviceprocess.helper.processmemory.MisaRiaProcessMemoryHelper;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.ThreadSafeDateFormat;
import com.misaria.impl.util.comparator.MisaRiaGenericMapComparator;
import com.misaria.impl.util.configuration.exception.MisaRiaConfigurationUtilException;
import com.misaria.impl.util.configuration.microservice.MisaRiaMicroserviceConfigurationUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.exception.MisaRiaUtilException;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.memory.MisaRiaMemoryUtil;
import com.misaria.impl.util.memory.exception.MisaRiaMemoryUtilException;
import com.misaria.impl.util.summary.MisaRiaSummaryForPrintingUtil;
import com.misaria.impl.util.summary.exception.MisaRiaSummaryUtilException;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsAndResultFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockedOperationType;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;
import com.misaria.interfaces.manager.microserviceprocess.exception.MisaRiaProcessManagerException;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.MisaRiaMicroserviceStateDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.state.MisaRiaMicroserviceState;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.memory.MisaRiaMemoryErrorBehaviourSettings;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base microservice process manager implementation which uses following helpers:
 * 1. MisaRiaProcessHelper
 * 2. MisaRiaProcessMemoryHelper
 * 3. MisaRiaProcessKeeperHelper
 */
public abstract class MisaRiaBaseMicroserviceProcessManagerImpl implements MisaRiaMicroserviceProcessManager {

    /**
     * Taken from the system container in the constructor. The distribution and port-availability
     * code logs through it, and several checks call getLogMode on it again instead of reading the
     * cached logMode field.
     */
    protected MisaRiaLogger misaRiaLogger;
    // log mode taken from logger on creation
    protected LogMode logMode;

    // map for storing run time properties and configuration for apps, keeper etc.
    protected Map<String,MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap;
    // map for storing app or rest keeper process run time details
    protected Map<String,MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap;
    // serializer for serialize and deserialize input and output
    protected MisaRiaSerializer misaRiaSerializer;
    // lock manager for manage proper executing functionality
    protected MisaRiaLockManager misaRiaLockManager;
    // helper for initializing, stopping, terminating, removing, starting etc
    protected MisaRiaProcessHelper misaRiaProcessInitManagerHelper;
    // map contains information about deployed processes on this server etc. states
    protected Map<String,MisaRiaMicroserviceStateDetail> misaRiaProcessInformationDetailMap;
    // helper which checks memory errors of microservices and restarts them
    private MisaRiaProcessMemoryHelper misaRiaProcessMemoryErrorsManagerHelper;
    // flag determines if error messages are silent (def. false)
    protected boolean isSilentErrorMessageMode = false;
    // flag determines if stack traces are silent (def. false)
    protected boolean isSilentStackTraceMode = false;
    // helper which checks periodically if microservices OS processes are alive
    private MisaRiaProcessKeeperHelper misaRiaProcessKeeperManagerHelper;
    /**
     * Master switch read first by isMicroserviceAvailableOnPort: while it is false, every
     * microservice reports as unavailable whatever processMap holds. It is volatile so a change
     * made on one thread is seen by reading threads without locking. It is a boxed Boolean, so
     * assigning null would make that check throw when it unboxes.
     */
    protected volatile Boolean isAvailableAllLocalMicroservices = Boolean.TRUE;
    // names of microservices deactivated for main server etc for receiving request from router
    private Set<String> deactivedMicroservicesSet;

    /**
     * Upper bound on running processes, checked before any start. startAllNewProcesses and
     * startNewProcessesByNames add the count of names to start to the current processMap size.
     * startAllProcessesOnStartProcessInternal compares only its own list size. For example, with 2
     * running and 3 to start, the start is refused unless MAX_APP is at least 5.
     */
    private final int MAX_APP = MisaRiaConstants.MAX_APP;
    protected static final String DEFAULT_SILENT_ERROR_MESSAGE= "unexpected error occurred during execute request, server is in silent error mode, see logs for details";

    /**
     * Builds the shared maps before the helpers, because the memory and keeper helpers receive
     * these exact map instances and read them later. Entries that start and stop paths put into or
     * remove from processMap are therefore visible to them through the same references. Nothing
     * runs periodically until start is called. The check flags and intervals go straight to the
     * helpers, and checkAvailableOSMemoryOnMicroservicesStart goes to the process helper.
     */
    public MisaRiaBaseMicroserviceProcessManagerImpl(boolean isCheckOSProcessAliveByProcessKeeper, int howOftenCheckingOSProcessAliveInMillis,
                                                    boolean isCheckMemoryByMemoryKeeper, int howOftenCheckingMemoryErrorsInMillis,
                                                    boolean checkAvailableOSMemoryOnMicroservicesStart){
        // ConcurrentHashMap is used because parallel start workers put and remove processMap
        // entries while other threads read the maps. None of these maps accepts null keys or
        // values, so a null name passed to a get, put or remove here throws NullPointerException.
        this.jvmProcessConfigurationMap = new ConcurrentHashMap<>();
        this.processMap = new ConcurrentHashMap<>();
        this.misaRiaProcessInformationDetailMap = new ConcurrentHashMap<>();
        // newKeySet gives a concurrent set backed by a ConcurrentHashMap, so it can be changed and
        // read from different threads without external synchronization. Like the maps it rejects
        // null, so isActivatedInternal with a null name throws.
        this.deactivedMicroservicesSet = ConcurrentHashMap.newKeySet();
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.logMode = misaRiaLogger.getLogMode();
        this.misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
        misaRiaProcessInitManagerHelper = new MisaRiaProcessHelper(checkAvailableOSMemoryOnMicroservicesStart);
        misaRiaLockManager = MisaRiaSystemContainer.getInstance().getMisaRiaLockManager();
        // The memory helper gets the runtime map, the configuration map and a callback that
        // restarts the named microservices. The callback casts args[0] to PrintStream and args[1]
        // to String[], so the helper must pass them in that order or the cast throws
        // ClassCastException.
        misaRiaProcessMemoryErrorsManagerHelper = new MisaRiaProcessMemoryHelper(isCheckMemoryByMemoryKeeper, howOftenCheckingMemoryErrorsInMillis,
                this.processMap, this.jvmProcessConfigurationMap,
                new MisaRiaCallbackWithArgsAndResultFunction() {
                    @Override
                    public <T> T call(Object[] args) {
                        // The order here, stream first and names second, is shared by all three
                        // helper callbacks in this constructor. The init callback that
                        // startAllProcessesOnStartProcessInternal passes on is called the other
                        // way round, with the name array first and the stream second.
                        PrintStream restartLogPrintStream = (PrintStream) args[0];
                        String[] microservicesNamesToRestartArray = (String[]) args[1];
                        restartLogPrintStream.println("processes ready to restart as a result memory errors: " + Arrays.toString(microservicesNamesToRestartArray));
                        // Going through restartProcessesByNames means a memory-triggered restart
                        // uses the same public path as a manual request. The summary is printed to
                        // the helper's stream and also returned through the unchecked generic
                        // cast.
                        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = restartProcessesByNames(restartLogPrintStream, microservicesNamesToRestartArray);
                        restartLogPrintStream.println("restart summary:"+misaRiaOperationOnMicroserviceSummary);
                        return (T) misaRiaOperationOnMicroserviceSummary;
                    }
                });
        // The keeper helper receives only processMap and two callbacks. Going by their log text,
        // the first starts, and the second stops, processes that were disabled outside the
        // manager. Both go through the public start and stop methods, so the MAX_APP check and
        // lock handling apply to keeper-triggered actions too.
        misaRiaProcessKeeperManagerHelper = new MisaRiaProcessKeeperHelper(isCheckOSProcessAliveByProcessKeeper, howOftenCheckingOSProcessAliveInMillis,
                this.processMap,
                new MisaRiaCallbackWithArgsAndResultFunction() {
                        @Override
                        public <T> T call(Object[] args) {
                            PrintStream startLogPrintStream = (PrintStream) args[0];
                            String[] microservicesNamesToStartArray = (String[]) args[1];
                            startLogPrintStream.println("processes ready to start as a result, the processes have been disabled outside the MisaRia: " + Arrays.toString(microservicesNamesToStartArray));
                            // startNewProcessesByNames applies the MAX_APP check, runs the init
                            // loop without a callback and then marks each name RUNNING or STOPPED
                            // from its result.
                            MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = startNewProcessesByNames(startLogPrintStream, microservicesNamesToStartArray);
                            startLogPrintStream.println("start summary:"+misaRiaOperationOnMicroserviceSummary);
                            return (T) misaRiaOperationOnMicroserviceSummary;
                        }
                    },
                new MisaRiaCallbackWithArgsAndResultFunction() {
                    @Override
                    public <T> T call(Object[] args) {
                        PrintStream stopLogPrintStream = (PrintStream) args[0];
                        String[] microservicesNamesToStopArray = (String[]) args[1];
                        stopLogPrintStream.println("processes ready to stop as a result, the processes have been disabled outside the MisaRia: " + Arrays.toString(microservicesNamesToStopArray));
                        // stopProcessesByNames always passes logError true into the graceful stop.
                        // It removes each successfully stopped name from processMap.
                        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = stopProcessesByNames(stopLogPrintStream, microservicesNamesToStopArray);
                        stopLogPrintStream.println("stop summary:"+misaRiaOperationOnMicroserviceSummary);
                        return (T) misaRiaOperationOnMicroserviceSummary;
                    }
                }
               );

    }

    /**
     * Starts the memory helper before the keeper helper. The first exception from either is
     * wrapped and rethrown, so the keeper helper is not started when the memory helper fails to
     * start.
     */
    @Override
    public void start(PrintStream printStream) throws MisaRiaProcessManagerException {
        try {
            misaRiaProcessMemoryErrorsManagerHelper.start();
            misaRiaProcessKeeperManagerHelper.start();
        } catch (Exception e) {
            throw new MisaRiaProcessManagerException("an error occurred during starting process manager caused by:",e);
        }
    }

    /**
     * Stops the helpers in the same order as start. An exception from the memory helper skips the
     * keeper helper's stop call, and it is wrapped with the same message text as start.
     */
    @Override
    public void stop(PrintStream printStream) throws MisaRiaProcessManagerException {
        try {
            misaRiaProcessMemoryErrorsManagerHelper.stop();
            misaRiaProcessKeeperManagerHelper.stop();
        } catch (Exception e) {
            throw new MisaRiaProcessManagerException("an error occurred during starting process manager caused by:",e);
        }
    }

    /**
     * Delegates to the lock manager taken from the system container. Every operation in this class
     * acquires its health-check, OS-manipulation and disk locks from that same instance.
     */
    @Override
    public void releaseAllLocks(PrintStream printStream) {
        misaRiaLockManager.releaseAllLocks(printStream);
    }

    /**
     * Registers a configuration under processName, replacing any earlier one with that name.
     * Heap-dump options are merged into both the primary and the secondary JVM options, but only
     * the primary options are then parsed for the max heap. If no max memory setting can be read,
     * the stack trace goes to printStream and the configuration is not stored. Later starts of
     * that name then fail with "is not configured".
     */
    @Override
    public void addProcessConfiguration(String processName, MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration, PrintStream printStream){
        //isHeapDump - if true add heap dump params to primary and secondary JVM options
        if(misaRiaJVMProcessConfiguration.isHeapDump()){
            misaRiaJVMProcessConfiguration.setPrimaryJvmOptions(MisaRiaMemoryUtil.getDumpStackJVMParam(
                    misaRiaJVMProcessConfiguration.getPrimaryJvmOptions(),
                    misaRiaJVMProcessConfiguration.getHeapDumpPath()));
            misaRiaJVMProcessConfiguration.setSecondaryJvmOptions(MisaRiaMemoryUtil.getDumpStackJVMParam(
                    misaRiaJVMProcessConfiguration.getSecondaryJvmOptions(),
                    misaRiaJVMProcessConfiguration.getHeapDumpPath()));
        }

        String jvmParams = misaRiaJVMProcessConfiguration.getPrimaryJvmOptions();
        long maxJVMStartMemory = 0L;
        try {
            maxJVMStartMemory = MisaRiaMemoryUtil.getValueInBytesFromMaxMemoryAllocation(jvmParams);
        } catch (MisaRiaMemoryUtilException e) {
            printStream.println("can not find max JVM memory allocation setting for process:"+processName+" process can not be added to the configuration caused by:");
            e.printStackTrace(printStream);
            return;
        }
        MisaRiaMemoryErrorBehaviourSettings misaRiaMemoryErrorBehaviourSettings = misaRiaJVMProcessConfiguration.getMisaRiaMemoryOverFlowBehaviourSettings();
        // The byte count stored here is passed later both as the Xmx argument of the process start
        // and as memoryNeededInBytes of the runtime detail. It must therefore be filled in before
        // the configuration becomes visible in the map.
        misaRiaMemoryErrorBehaviourSettings.setXmxInBytes(maxJVMStartMemory);

        // Put last, so the map never holds a configuration whose Xmx byte count has not yet been
        // set.
        this.jvmProcessConfigurationMap.put(processName, misaRiaJVMProcessConfiguration);
    }

    /**
     * Compares one main-server port with all six ports of every configured microservice and throws
     * on the first match. The message names the microservice and the kind of port that collided.
     * An empty configuration map returns normally. For example, a port equal to some
     * microservice's secondary queue port fails with "already defined as secondary queue port".
     */
    @Override
    public void checkMainServersPortsConfiguration(int port) throws MisaRiaProcessManagerException {
        for (Map.Entry<String, MisaRiaJVMProcessConfiguration> entry : jvmProcessConfigurationMap.entrySet()) {
            MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = entry.getValue();

            if(misaRiaJVMProcessConfiguration.getPrimaryPort() == port){
                throw new MisaRiaProcessManagerException("port:"+port+" is already defined as primary jlrmc port in microservice:"+entry.getKey());
            }

            if(misaRiaJVMProcessConfiguration.getSecondaryPort() == port){
                throw new MisaRiaProcessManagerException("port:"+port+" is already defined as secondary jlrmc port in microservice:"+entry.getKey());
            }

            if(misaRiaJVMProcessConfiguration.getPrimaryTransmissionPort() == port){
                throw new MisaRiaProcessManagerException("port:"+port+" is already defined as primary transmission port in microservice:"+entry.getKey());
            }

            if(misaRiaJVMProcessConfiguration.getSecondaryTransmissionPort() == port){
                throw new MisaRiaProcessManagerException("port:"+port+" is already defined as secondary transmission port in microservice:"+entry.getKey());
            }

            if(misaRiaJVMProcessConfiguration.getPrimaryQueuePort() == port){
                throw new MisaRiaProcessManagerException("port:"+port+" is already defined as primary queue port in microservice:"+entry.getKey());
            }

            if(misaRiaJVMProcessConfiguration.getSecondaryQueuePort() == port){
                throw new MisaRiaProcessManagerException("port:"+port+" is already defined as secondary queue port in microservice:"+entry.getKey());
            }

        }
    }

    /**
     * Compares every ordered pair of distinct configurations. With three microservices six pairs
     * are checked, so any clash would be found from both sides, and the first one found throws.
     * Only ports of the same kind are compared: primary against primary, secondary against
     * secondary, and so on for transmission and queue ports. A primary port of one microservice
     * equal to the secondary port of another is not caught here.
     */
    @Override
    public void checkMicroservicesPortsConfiguration(PrintStream printStream) throws MisaRiaProcessManagerException {

        for (Map.Entry<String, MisaRiaJVMProcessConfiguration> outerEntry : jvmProcessConfigurationMap.entrySet()) {

            MisaRiaJVMProcessConfiguration outerMisaRiaJVMProcessConfiguration = outerEntry.getValue();

            for (Map.Entry<String, MisaRiaJVMProcessConfiguration> innerEntry : jvmProcessConfigurationMap.entrySet()) {

                MisaRiaJVMProcessConfiguration innerMisaRiaJVMProcessConfiguration = innerEntry.getValue();

                // The identity check skips comparing an entry with itself. Two names mapped to the
                // very same configuration object are skipped as well.
                if(outerMisaRiaJVMProcessConfiguration == innerMisaRiaJVMProcessConfiguration){
                    continue;
                }

                if(innerMisaRiaJVMProcessConfiguration.getPrimaryPort() == outerMisaRiaJVMProcessConfiguration.getPrimaryPort()){
                    throw new MisaRiaProcessManagerException("primary jlrmc port:"+innerMisaRiaJVMProcessConfiguration.getPrimaryPort()
                            + " is already defined twice in microservice:"+outerEntry.getKey()+ " and microservice:"+innerEntry.getKey());
                }

                if(innerMisaRiaJVMProcessConfiguration.getSecondaryPort() == outerMisaRiaJVMProcessConfiguration.getSecondaryPort()){
                    throw new MisaRiaProcessManagerException("secondary jlrmc port:"+innerMisaRiaJVMProcessConfiguration.getSecondaryPort()
                            + " is already defined twice in microservice:"+outerEntry.getKey()+ " and microservice:"+innerEntry.getKey());
                }

                if(innerMisaRiaJVMProcessConfiguration.getPrimaryTransmissionPort() == outerMisaRiaJVMProcessConfiguration.getPrimaryTransmissionPort()){
                    throw new MisaRiaProcessManagerException("primary transmission port:"+innerMisaRiaJVMProcessConfiguration.getPrimaryTransmissionPort()
                            + " is already defined twice in microservice:"+outerEntry.getKey()+ " and microservice:"+innerEntry.getKey());
                }

                if(innerMisaRiaJVMProcessConfiguration.getSecondaryTransmissionPort() == outerMisaRiaJVMProcessConfiguration.getSecondaryTransmissionPort()){
                    throw new MisaRiaProcessManagerException("secondary transmission port:"+innerMisaRiaJVMProcessConfiguration.getSecondaryTransmissionPort()
                            + " is already defined twice in microservice:"+outerEntry.getKey()+ " and microservice:"+innerEntry.getKey());
                }

                if(innerMisaRiaJVMProcessConfiguration.getPrimaryQueuePort() == outerMisaRiaJVMProcessConfiguration.getPrimaryQueuePort()){
                    throw new MisaRiaProcessManagerException("primary queue port:"+innerMisaRiaJVMProcessConfiguration.getPrimaryQueuePort()
                            + " is already defined twice in microservice:"+outerEntry.getKey()+ " and microservice:"+innerEntry.getKey());
                }

                if(innerMisaRiaJVMProcessConfiguration.getSecondaryQueuePort() == outerMisaRiaJVMProcessConfiguration.getSecondaryQueuePort()){
                    throw new MisaRiaProcessManagerException("secondary queue port:"+innerMisaRiaJVMProcessConfiguration.getSecondaryQueuePort()
                            + " is already defined twice in microservice:"+outerEntry.getKey()+ " and microservice:"+innerEntry.getKey());
                }
            }
        }
    }

    /**
     * Starts every configured microservice not yet in processMap, in start-priority order; running
     * ones are only mentioned on the stream. Returns an empty summary when nothing is left to
     * start or when the ready count plus the running count exceeds MAX_APP. Otherwise the work and
     * the returned summary come from startNewProcessesByNames.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary startAllNewProcesses(PrintStream printStream){
        printStream.println("start all new processes");
        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
        List<MisaRiaOperationOnMicroserviceStatusDetail> returnMisaRiaOperationOnProcessStatusDetailList = new ArrayList<>();
        misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(returnMisaRiaOperationOnProcessStatusDetailList);

        LinkedList<String> processNameReadyToStartList = new LinkedList<String>();
        // The sorted map keeps priority order. So the ready list, and the array made from it, hand
        // names to the init loop with the smallest priority value first.
        Map<String, MisaRiaJVMProcessConfiguration> sortedMapByPriorityOnStart = getSortedJvmProcessConfigurationMapByMicroservicePriorityOnStart( this.jvmProcessConfigurationMap);

        Set<String> processConfigurationNameSet = sortedMapByPriorityOnStart.keySet();

        for (String processName : processConfigurationNameSet) {
            if(processMap.get(processName) == null){
                printStream.println("microservice:"+processName+" already not running, it will be started");
                processNameReadyToStartList.addLast(processName);
            }
            else{
                MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();
                misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                misaRiaOperationOnProcessStatusDetail.setErrorMessage("microservice:"+processName+" already running, it will be not started");
            }
        }

        // When every configured name is already running, or nothing is configured, the method
        // returns here without taking any lock.
        if(processNameReadyToStartList.size() <= 0){
            misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
            misaRiaOperationOnProcessSummary.setEmptyReason("no processes ready to start as new because all selected processes already running");
            return misaRiaOperationOnProcessSummary;
        }
        else{
            // Copied into an array because startNewProcessesByNames takes varargs. The array keeps
            // the priority order of the sorted key set.
            String[] processesReadyToStart = processNameReadyToStartList.toArray(new String[processNameReadyToStartList.size()]);
            Set runningProcesses = this.processMap.keySet();

            // The sum counts only names not yet running. startNewProcessesByNames repeats an
            // equivalent check on its own arguments.
            if(processesReadyToStart.length+runningProcesses.size()>MAX_APP){
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("on community version maximum running processes equals:"+MAX_APP);
                return misaRiaOperationOnProcessSummary;
            }

            MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = this.startNewProcessesByNames(printStream, processesReadyToStart);
            return misaRiaOperationOnMicroserviceSummary;
        }
    }

    /**
     * Public entry for starting named microservices. The MAX_APP test adds names.length to the
     * running count without filtering, so a name already running, or repeated in the arguments, is
     * counted every time it appears. The init loop runs with isInitServerProcess false, which
     * prints each process summary, and with no callback. Afterwards each status detail becomes
     * RUNNING or STOPPED in the information detail map.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary startNewProcessesByNames(PrintStream printStream, String... names){
        printStream.println("start new processes by names...");

        if(this.processMap.keySet().size()+names.length>MAX_APP){
            MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
            misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
            misaRiaOperationOnProcessSummary.setEmptyReason("on community version maximum running processes equals:"+MAX_APP);
            return misaRiaOperationOnProcessSummary;
        }

        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = initOSProcessesAsMicroserviceAndDoOtherSequenceOperationByNamesInternal(
                printStream, false,  names
        );

        // The list may be null when the init method returned before creating it because the lock
        // was busy. setCurrentProcessesStatusesOnStartOperation handles that case by doing
        // nothing.
        List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnMicroserviceStatusDetailList =
                misaRiaOperationOnMicroserviceSummary.getMisaRiaOperationOnProcessStatusDetailsList();
        setCurrentProcessesStatusesOnStartOperation(misaRiaOperationOnMicroserviceStatusDetailList);
        return misaRiaOperationOnMicroserviceSummary;
    }

    /**
     * method init all processes configured to start on main server initialization,
     * other configured processes are marked as stopped
     * @param printStream
     * @param misaRiaCallbackWithArgsFunction algorithm calling on every process
     * @return
     */
    protected MisaRiaOperationOnMicroserviceSummary startAllProcessesOnStartProcessInternal(PrintStream printStream,
                                                                                           MisaRiaCallbackWithArgsFunction misaRiaCallbackWithArgsFunction){

        // Names flagged to start on main server initialize go into this list in priority order.
        // Every other configured microservice is recorded as STOPPED, which creates its
        // information entry if none exists. The MAX_APP check below counts only this list and
        // ignores processMap. The callback is passed to the init loop and is called once for each
        // successfully started process.
        LinkedList<String> processList = new LinkedList<String>();
        // map with processes ready to start must be sorted by start priority
        Map<String, MisaRiaJVMProcessConfiguration> sortedMapByPriorityOnStart = this.getSortedJvmProcessConfigurationMapByMicroservicePriorityOnStart( this.jvmProcessConfigurationMap);

        for (Map.Entry<String, MisaRiaJVMProcessConfiguration> entry : sortedMapByPriorityOnStart.entrySet()) {
            MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = entry.getValue();
            String microserviceName = entry.getKey();
            if(misaRiaJVMProcessConfiguration.isStartOnMainServerInitialize()){
                processList.addLast(microserviceName);
            }
            else{ // for microservices which should not be start
                this.setCurrentProcessState(microserviceName, MisaRiaMicroserviceState.STOPPED);
            }
        }

        // With no names flagged, the list is empty, this check passes and the init method returns
        // its own empty summary saying no processes are configured to start.
        if(processList.size() > MAX_APP){
            MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
            misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
            misaRiaOperationOnProcessSummary.setEmptyReason("on community version maximum running processes equals:"+MAX_APP);
            return misaRiaOperationOnProcessSummary;
        }

        String[] processes = processList.toArray(new String[processList.size()]);
        if(processes.length > 0){
            printStream.println("microservices start in order:"+Arrays.toString(processes));
        }

        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary =
                this.initOSProcessesAsMicroserviceAndDoOtherSequenceOperationByNamesInternal(
                        printStream, true,
                        misaRiaCallbackWithArgsFunction, processes);

        List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnMicroserviceStatusDetailList =
                misaRiaOperationOnMicroserviceSummary.getMisaRiaOperationOnProcessStatusDetailsList();
        setCurrentProcessesStatusesOnStartOperation(misaRiaOperationOnMicroserviceStatusDetailList);
        return misaRiaOperationOnMicroserviceSummary;
    }

    /**
     * Returns the configuration map reordered by start priority, using MisaRiaUtil.getSortedMap
     * with a comparator that looks each key up in mapToSort. Both callers pass
     * jvmProcessConfigurationMap, which is also the map handed to getSortedMap. A
     * MisaRiaUtilException becomes an unchecked IllegalStateException, so the start methods that
     * call this do not catch it.
     */
    private Map getSortedJvmProcessConfigurationMapByMicroservicePriorityOnStart(final Map mapToSort){
        Map jJvmProcessConfigurationMapSorted = null;

        try {
            jJvmProcessConfigurationMapSorted = MisaRiaUtil.getSortedMap(this.jvmProcessConfigurationMap, new MisaRiaGenericMapComparator(mapToSort) {
                @Override
                public int compare(Object o1, Object o2) {
                    String key1 = (String) o1;
                    String key2 = (String) o2;

                    MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration1 = (MisaRiaJVMProcessConfiguration) mapToSort.get(key1);
                    MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration2 = (MisaRiaJVMProcessConfiguration) mapToSort.get(key2);

                    // A smaller priority value sorts first. For keys with priorities 1 and 5,
                    // compare(key1, key5) sees 5 >= 1 and returns -1, so the priority-1 key comes
                    // first. Equal priorities also return -1.
                    if (misaRiaJVMProcessConfiguration2.getPriorityStartOnMainServerInitialize() >=
                            misaRiaJVMProcessConfiguration1.getPriorityStartOnMainServerInitialize()) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });

        } catch (MisaRiaUtilException e) {
            throw new IllegalStateException("an error occurred during sorting jvm configuration map caused by:", e);
        }
        return jJvmProcessConfigurationMapSorted;
    }

    /**
     * Turns each status detail into a state: executedCorrectly FALSE gives STOPPED and anything
     * else gives RUNNING. setCurrentProcessState then shifts the old state into previous. A null
     * list does nothing. The check calls equals on the Boolean, so every detail must have
     * executedCorrectly set before this runs.
     */
    private void setCurrentProcessesStatusesOnStartOperation(List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnMicroserviceStatusDetailList) {
        //set current process states to RUNNING or stopped
        if (misaRiaOperationOnMicroserviceStatusDetailList != null) {
            for (MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnMicroserviceStatusDetail : misaRiaOperationOnMicroserviceStatusDetailList) {
                String microserviceName = misaRiaOperationOnMicroserviceStatusDetail.getName();

                MisaRiaMicroserviceState misaRiaProcessState = MisaRiaMicroserviceState.RUNNING;
                // microservice which was not started correctly is marked as stopped
                if (misaRiaOperationOnMicroserviceStatusDetail.getExecutedCorrectly().equals(Boolean.FALSE)) {
                    misaRiaProcessState = MisaRiaMicroserviceState.STOPPED;
                }
                setCurrentProcessState(microserviceName, misaRiaProcessState);
            }
        }
    }

    /**
     * Restarts whatever is in processMap at the moment of the call by passing a snapshot array of
     * its names to restartProcessesByNames. Names added to or removed from the map afterwards do
     * not affect this request.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary restartAllProcesses(PrintStream printStream) {
        printStream.println("restart all processes...");
        Set<String> keySet = this.processMap.keySet();

        if (null == keySet) {
            MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
            misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
            misaRiaOperationOnProcessSummary.setEmptyReason("map of running microservice is empty, stop all processes and start again");
            return misaRiaOperationOnProcessSummary;
        }

        String[] processes = keySet.toArray(new String[keySet.size()]);

        return this.restartProcessesByNames(printStream,processes);
    }

    /**
     * Graceful stop of the given names with error logging always on. Names not in processMap
     * produce a failed detail, not an exception.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary stopProcessesByNames(PrintStream printStream, String... names){
        printStream.println("stop processes by names...");
        return this.stopRunningProcessesByNamesGracefullyInternal(true, printStream, names);
    }

    /**
     * Takes a snapshot of the running names and stops them gracefully, forwarding logError. When
     * nothing is running it returns an empty summary without touching any lock.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary stopAllProcesses(boolean logError, PrintStream printStream) {
        printStream.println("try stop all processes...");
        Set<String> keySet = this.processMap.keySet();

        if (null == keySet || keySet.size() <= 0) {
            MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
            misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
            misaRiaOperationOnProcessSummary.setEmptyReason("map of running microservice is empty, can not stop any microservice");
            return misaRiaOperationOnProcessSummary;
        }

        String[] processes = keySet.toArray(new String[keySet.size()]);

        return this.stopRunningProcessesByNamesGracefullyInternal(logError, printStream, processes);
    }

    /**
     * Works like stopAllProcesses, but each process is destroyed without the stop-sequence
     * command, and its state becomes TERMINATED instead of STOPPED.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary stopForceAllProcesses(PrintStream printStream){
        printStream.println("stop force all processes...");

        Set<String> runningNamesSet = this.processMap.keySet();

        if (null == runningNamesSet || runningNamesSet.size() <= 0) {
            MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
            misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
            misaRiaOperationOnProcessSummary.setEmptyReason("map of running microservice is empty, can not stop any microservice");
            return misaRiaOperationOnProcessSummary;
        }

        String[] processesNames = runningNamesSet.toArray(new String[runningNamesSet.size()]);

        return this.terminateRunningProcessesByNamesInternal(processesNames, printStream);
    }

    /**
     * Terminates the named processes directly; unknown names are reported one detail each. There
     * is no empty-array check before the locks are taken, so an empty call locks, unlocks and
     * returns a summary with an empty detail list.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary stopForceProcessesByNames(PrintStream printStream, String... applicationNames){
        printStream.println("stop force processes by names...");
        return this.terminateRunningProcessesByNamesInternal(applicationNames, printStream);
    }

    /**
     * Returns the live concurrent map, not a copy. Callers therefore see later state changes, and
     * anything they put or remove affects removal, activation and state updates in this class.
     */
    @Override
    public Map<String, MisaRiaMicroserviceStateDetail> getMisaRiaProcessInformationDetailMap() {
        return misaRiaProcessInformationDetailMap;
    }

    /**
     * Deactivation is allowed only for names with an entry in the information detail map, that is,
     * names whose state has been recorded at least once; such a name is added to the deactivated
     * set. A null name gives an empty summary with no detail list, and an unknown name gives one
     * failed detail.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary setDeactivatedMicroservice(String microserviceName) {

        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = new MisaRiaOperationOnMicroserviceSummary();
        if(microserviceName != null){
            List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnMicroserviceStatusDetailList = new ArrayList<>();
            misaRiaOperationOnMicroserviceSummary.setMisaRiaOperationOnProcessStatusDetailsList(misaRiaOperationOnMicroserviceStatusDetailList);
            MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnMicroserviceStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();
            misaRiaOperationOnMicroserviceStatusDetailList.add(misaRiaOperationOnMicroserviceStatusDetail);
            misaRiaOperationOnMicroserviceStatusDetail.setName(microserviceName);
            if(!misaRiaProcessInformationDetailMap.containsKey(microserviceName)){
                misaRiaOperationOnMicroserviceStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                misaRiaOperationOnMicroserviceStatusDetail.setErrorMessage("can not deactivate microservice:"+microserviceName+" caused by it does not exists on any state on main server");
            }
            else{
                setDectivatedMicroserviceInternal(microserviceName);
                misaRiaOperationOnMicroserviceStatusDetail.setExecutedCorrectly(Boolean.TRUE);
            }
        }
        else{
            misaRiaOperationOnMicroserviceSummary.setEmpty(Boolean.TRUE);
            misaRiaOperationOnMicroserviceSummary.setEmptyReason("microservice name to deactivate is empty");
        }

        return misaRiaOperationOnMicroserviceSummary;
    }

    /**
     * Mirror of setDeactivatedMicroservice: a known name is removed from the deactivated set. This
     * reports success even when the name was never deactivated.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary setActivatedMicroservice(String microserviceName){
        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnMicroserviceSummary = new MisaRiaOperationOnMicroserviceSummary();
        if(microserviceName != null){
            List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnMicroserviceStatusDetailList = new ArrayList<>();
            misaRiaOperationOnMicroserviceSummary.setMisaRiaOperationOnProcessStatusDetailsList(misaRiaOperationOnMicroserviceStatusDetailList);
            MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnMicroserviceStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();
            misaRiaOperationOnMicroserviceStatusDetailList.add(misaRiaOperationOnMicroserviceStatusDetail);
            misaRiaOperationOnMicroserviceStatusDetail.setName(microserviceName);
            if(!misaRiaProcessInformationDetailMap.containsKey(microserviceName)){
                misaRiaOperationOnMicroserviceStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                misaRiaOperationOnMicroserviceStatusDetail.setErrorMessage("can not activate microservice:"+microserviceName+" caused by it does not exists on any state on main server");
            }
            else{
                setActivatedMicroserviceInternal(microserviceName);
                misaRiaOperationOnMicroserviceStatusDetail.setExecutedCorrectly(Boolean.TRUE);
            }
        }
        else{
            misaRiaOperationOnMicroserviceSummary.setEmpty(Boolean.TRUE);
            misaRiaOperationOnMicroserviceSummary.setEmptyReason("microservices to discover array names is empty");
        }

        return misaRiaOperationOnMicroserviceSummary;
    }

    /**
     * Any name absent from the deactivated set counts as activated, including names that were
     * never configured or recorded.
     */
    @Override
    public boolean isActivatedMicroservice(String microserviceName) {
        return isActivatedInternal(microserviceName);
    }

    @Override
    public void setActivatedAllMicroservices() {
        setActivatedAllMicroservicesInternal();
    }

    @Override
    public byte[] execute(String microserviceName, byte[] misaRiaInputParameterAsByteArray) throws MisaRiaProcessManagerException {

        return new byte[0];
    }

    /**
     * method destroy processes
     *
     * @param names
     * @return
     */
    private MisaRiaOperationOnMicroserviceSummary terminateRunningProcessesByNamesInternal(String[] names, PrintStream printStream){

        // Forced stop for each name: terminateProcessInternal destroys the OS process without any
        // stop command and records TERMINATED, and then the name is removed from processMap.
        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
        Boolean isLocked = Boolean.FALSE;
        // Same lock order as the graceful stop and the init loop. The health-check lock is taken
        // first and its result is ignored; the OS-manipulation lock's result decides whether any
        // work is done. The finally block releases OS manipulation only if this call got it, but
        // always releases health-check, including on the early return below.
        try {
            // try to shutdown auto check keepers if they are running
            misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK, MisaRiaLockedOperationType.STOP_TERMINATE,printStream);
            // try to lock request to do operation
            isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION,
                    MisaRiaLockedOperationType.STOP_TERMINATE,printStream);
            // if not locked - it means that operation executing by another thread - so return message
            if (!isLocked) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("operation is executing by another thread");
                return misaRiaOperationOnProcessSummary;
            }

            List<MisaRiaOperationOnMicroserviceStatusDetail> returnMisaRiaOperationOnProcessStatusDetailList = new ArrayList<>();
            misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(returnMisaRiaOperationOnProcessStatusDetailList);

            // iterate by processes names
            for (String processName : names) {
                // A detail is added for each name before any work, so the returned list has one
                // entry per requested name in argument order, duplicates included.
                MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();

                MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = this.processMap.get(processName);
                misaRiaOperationOnProcessStatusDetail.setName(processName);
                returnMisaRiaOperationOnProcessStatusDetailList.add(misaRiaOperationOnProcessStatusDetail);

                try {
                    if (misaRiaOSProcessAsMicroserviceRuntimeDetail != null) {

                        // The processMap entry is removed only after terminateProcessInternal
                        // returns. If it throws, the entry stays, the exception text goes into
                        // this name's detail and the loop moves on to the next name.
                        this.terminateProcessInternal(misaRiaOSProcessAsMicroserviceRuntimeDetail, processName,printStream);

                        this.processMap.remove(processName);
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.TRUE);
                    }
                    else{
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                        misaRiaOperationOnProcessStatusDetail.setErrorMessage("can not destroy microservice:"+processName+" caused by reference to microservice is null");
                    }
                } catch (MisaRiaProcessManagerException th) {
                    misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                    misaRiaOperationOnProcessStatusDetail.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(th));
                }
            } // - iterate by names
            return misaRiaOperationOnProcessSummary;
        }
        finally {
            // clean - unlock operation OS manipulation
            if (isLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION, printStream);
            }
            // clean - unlock operation selected processes
            misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK, printStream);
        }
    }

    /**
     * Destroy process based on process id
     * @param misaRiaOSProcessAsMicroserviceRuntimeDetail
     * @param processName
     * @throws MisaRiaProcessManagerException
     */
    private void terminateProcessInternal(MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail,
                                          String processName, PrintStream printStream) throws MisaRiaProcessManagerException {

        // Passes 0 where the graceful path passes 5000, and passes memoryNeededInBytes, which the
        // graceful path's destroy variant leaves out; the manager itself goes in as the last
        // argument. TERMINATED is recorded only when the destroy call returns. Any Throwable,
        // runtime errors included, is wrapped so the caller's per-name catch receives it.
        try {
            String processId = misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcessId();
            Process process = misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcess();

            misaRiaProcessInitManagerHelper.destroyProcessOnStopWithDeletingTempFiles(processName, processId, process,
                    misaRiaOSProcessAsMicroserviceRuntimeDetail.getMemoryNeededInBytes(),
                    printStream, 0, this);
            this.setCurrentProcessState(processName, MisaRiaMicroserviceState.TERMINATED);
        } catch(Throwable th){
            throw new MisaRiaProcessManagerException("an error occurred during 'destroy microservice' procedure for microservice:"+processName+" caused by:",th);
        }
    }

    /**
     * method stop process name gracefully
     * 1. send to the microserver instance information to stop gracefully process
     * 2. after that method wait some time defined in MisaRiaOSProcessAsMicroserviceRuntimeDetail
     * 3. destroy process method and delete all internal working application files method
     *
     * @param processNames
     * @return
     */
    private MisaRiaOperationOnMicroserviceSummary stopRunningProcessesByNamesGracefullyInternal(boolean logError, PrintStream printStream, String... processNames){

        // Uses the same locks, per-name details and map-removal pattern as the terminate path, but
        // stops each present process through stopProcessGracefullyInternal with logError
        // forwarded. A name missing from processMap gets a failed detail without calling the
        // helper.
        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
        Boolean isLocked = Boolean.FALSE;

        try {
            // try to shutdown auto check keepers if they are running
            misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK, MisaRiaLockedOperationType.STOP_GRACEFULLY, printStream);
            // try to lock request to do operation
            isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION,
                    MisaRiaLockedOperationType.STOP_GRACEFULLY, printStream);
            // if not locked - it means that operation executing by another thread - so return message
            if (!isLocked) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("operation is executing by another thread");
                return misaRiaOperationOnProcessSummary;
            }

            List<MisaRiaOperationOnMicroserviceStatusDetail> returnMisaRiaOperationOnProcessStatusDetailList = new ArrayList<>();
            misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(returnMisaRiaOperationOnProcessStatusDetailList);

            // iterate by processes names
            for (String processName : processNames) {

                MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();
                misaRiaOperationOnProcessStatusDetail.setName(processName);
                returnMisaRiaOperationOnProcessStatusDetailList.add(misaRiaOperationOnProcessStatusDetail);

                //get run time process
                MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = this.processMap.get(processName);
                if(null == misaRiaOSProcessAsMicroserviceRuntimeDetail){
                    misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                    misaRiaOperationOnProcessStatusDetail.setErrorMessage("microservice:"+processName+" already not running, can not stop them");
                }
                else {

                    try{
                        // The map entry is removed only when stopProcessGracefullyInternal returns
                        // normally. A process whose stop failed therefore still appears as running
                        // to later requests and to the helpers sharing processMap.
                        this.stopProcessGracefullyInternal(misaRiaOSProcessAsMicroserviceRuntimeDetail,processName, logError,printStream);
                        //remove from process map on correctly killed process by process id
                        this.processMap.remove(processName);
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.TRUE);
                    }
                    catch (MisaRiaProcessManagerException e){
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                        misaRiaOperationOnProcessStatusDetail.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
                    }
                }
            }
            return misaRiaOperationOnProcessSummary;
        } finally {
            // clean - unlock operation OS manipulation
            if (isLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION, printStream);
            }
            // clean - unlock operation selected processes
            misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK, printStream);
        }
    }

    /**
     * method stop microservice gracefully
     * @param misaRiaOSProcessAsMicroserviceRuntimeDetail
     * @param processName
     * @throws MisaRiaProcessManagerException
     */
    private void stopProcessGracefullyInternal(MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail,
                                               String processName, boolean logError, PrintStream printStream) throws MisaRiaProcessManagerException {

        // The configuration is read only to supply the process type for the printed summary. A
        // failure to build that summary is printed and does not stop the procedure.
        MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = this.jvmProcessConfigurationMap.get(processName);
        printStream.println("try stop microservice:"+processName+ " with below settings:");
        //print details of microservice
        try {
            String processSummary = MisaRiaSummaryForPrintingUtil.getMicroserviceProcessDetailsAsPrintCell(misaRiaOSProcessAsMicroserviceRuntimeDetail,
                    misaRiaJVMProcessConfiguration.getMisaRiaProcessType(),
                    processName);
            printStream.println(processSummary);
        } catch (MisaRiaSummaryUtilException ex) {
            printStream.println("an error occurred during stopping process:"+processName+" it does not stop 'stop' procedure - error caused by:");
            ex.printStackTrace(printStream);
        }

        try {
            // A zero destroy wait on the runtime detail is replaced by 30000 ms before the stop
            // sequence is sent. The runtime detail keeps that value afterwards.
            if(misaRiaOSProcessAsMicroserviceRuntimeDetail.getWaitForProcessDestroyResponseTime() == 0L){
                misaRiaOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessDestroyResponseTime(30000L); //wait 30 seconds for process stopped
            }
            try {
                // Sends the stop sequence to the microservice through its transmission port and
                // local server name, passing the destroy wait and the memory needed; 10000 is
                // passed through unchanged. A MisaRiaCommandExecutingException only prints a
                // message, so the process is still destroyed below even when the stop command
                // failed.
                misaRiaProcessInitManagerHelper.stopMicroserviceSequence(processName,
                        misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort(),
                        misaRiaOSProcessAsMicroserviceRuntimeDetail.getLocalServerName(),
                        misaRiaOSProcessAsMicroserviceRuntimeDetail.getWaitForProcessDestroyResponseTime(),
                        10000,
                        misaRiaOSProcessAsMicroserviceRuntimeDetail.getMemoryNeededInBytes(),
                        printStream
                );
            } catch (MisaRiaCommandExecutingException e) {
                printStream.println("an unexpected error occurred during sending stop sequence command to old microservice:"+processName+
                        " linked to process id:"+misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcessId()
                        +" and will be destroy, error reason is:"+MisaRiaUtil.getHighestMessageFromThrowable(e));
            }

            Process process = misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcess();
            String processId = misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcessId();

            // Destroys the OS process and deletes its temporary files with the variant that leaves
            // the memory-needed figure out, passing 5000 where the terminate path passes 0.
            // STOPPED is recorded only after this returns. Helper failures and any other Throwable
            // get different wrapping messages, so the message shows which kind of failure
            // happened.
            misaRiaProcessInitManagerHelper.destroyProcessOnStopWithDeletingTempFilesWithoutUpdateMemoryNeeded(processName, processId, process, printStream, 5000, this);

            this.setCurrentProcessState(processName, MisaRiaMicroserviceState.STOPPED);
        } catch (MisaRiaProcessHelperException e) {
            throw new MisaRiaProcessManagerException("an error occurred during destroying process:"+processName+" caused by:",e);
        } catch(Throwable th){
            throw new MisaRiaProcessManagerException("an unexpected error occurred during stopping gracefully microservice:"+processName+" caused by:",th);
        }
    }


    /**
     * method init OS processes to which assign microservices (microserver with running application)
     * method read configuration form hash map and based on that init processes
     *
     * @param processesNames
     * @return
     */
    private MisaRiaOperationOnMicroserviceSummary initOSProcessesAsMicroserviceAndDoOtherSequenceOperationByNamesInternal(
            PrintStream printStream, boolean isInitServerProcess, String... processesNames) {

        // Convenience overload that runs the full init loop with no callback.
        return initOSProcessesAsMicroserviceAndDoOtherSequenceOperationByNamesInternal(
                printStream,
                isInitServerProcess, null, processesNames);
    }

    /**
     * method init OS processes to which assign microservices (microserver with running application)
     * method read configuration form hash map and based on that init processes after initialization of
     * process another misaRiaCallbackWithArgsFunction function is calling - callback function can be null
     *
     * @param isInitServerProcess true if called on main server initialization
     * @param processesNames
     * @return
     */
    private MisaRiaOperationOnMicroserviceSummary initOSProcessesAsMicroserviceAndDoOtherSequenceOperationByNamesInternal(
            PrintStream printStream, boolean isInitServerProcess,
            final MisaRiaCallbackWithArgsFunction misaRiaCallbackWithArgsFunction,
            String... processesNames) {

        // Takes the health-check lock and then the OS-manipulation lock, like the stop paths. If
        // the second is held elsewhere, it returns an empty summary with no detail list. After
        // locking, a null or empty name array returns an empty summary whose detail list has
        // already been attached.
        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
        Boolean isLocked = Boolean.FALSE;

        try {
            misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK, MisaRiaLockedOperationType.START,printStream);
            // try to lock request to do operation
            isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION, MisaRiaLockedOperationType.START, printStream);
            // if not locked - it means that operation executing by another thread - so return message
            if (!isLocked) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("operation is executing by another thread");
                return misaRiaOperationOnProcessSummary;
            }

            List<MisaRiaOperationOnMicroserviceStatusDetail> returnMisaRiaOperationOnProcessStatusDetailList = new ArrayList<>();
            misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(returnMisaRiaOperationOnProcessStatusDetailList);

            if (processesNames == null || processesNames.length <= 0) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("no any processes configured to start");
                return misaRiaOperationOnProcessSummary;
            }

            // Parallel mode is read from the system container on every call. In parallel mode each
            // name gets its own pool thread, so priority order only decides the order of
            // submission. In sequential mode the names start one after another in array order.
            boolean startParallelMode = MisaRiaSystemContainer.getInstance().isStartParallel();
            printStream.println("start not running processes in parallel mode:"+startParallelMode);

            ExecutorService executorService = null;
            Random random = null;
            // Holds one token for each submitted task; the wait after the loop ends only when
            // every task has removed its token. It is a synchronized list because tokens are
            // removed from pool threads while the calling thread reads its size.
            final List<Integer> parallelExecutingResult = Collections.synchronizedList(new ArrayList<Integer>());

            if (startParallelMode) {
                executorService = Executors.newFixedThreadPool(processesNames.length);
                random = new SecureRandom();
            }
            try {
                //iterate by names
                for (String processName : processesNames) {

                    //create detail information of process state
                    MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();
                    misaRiaOperationOnProcessStatusDetail.setName(processName);
                    returnMisaRiaOperationOnProcessStatusDetailList.add(misaRiaOperationOnProcessStatusDetail);

                    // if process exists init
                    if (jvmProcessConfigurationMap.get(processName) != null) {

                        printStream.println("microservice:"+processName+" is new, try start them...");
                        if (processMap.get(processName) != null) {
                            misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                            misaRiaOperationOnProcessStatusDetail.setErrorMessage("microservice:"+processName+ " is already running can not init them");
                        }
                        else { //if process is not running create and init process

                            final MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(processName);

                            // Archiving runs on the calling thread before the start is submitted
                            // or run. An archive failure is printed but does not stop the start.
                            if (misaRiaJVMProcessConfiguration.isArchiveOnStart()) {

                                printStream.println("isArchive flag is set to true try archiving microservice:"+processName);
                                try {
                                    MisaRiaFileUtil.archiveMicroservice(processName);
                                } catch (MisaRiaFileUtilException e) {
                                    e.printStackTrace(printStream);
                                    printStream.println("could not archive microservice:"+processName+" it does not stopped starting procedure");
                                }
                            }
                            else{
                                printStream.println("isArchive flag is set to false");
                            }

                            if (startParallelMode) {
                                // The token is added on this thread before submit, so the wait
                                // loop cannot see an empty list before the task has begun. Tokens
                                // are random ints and may repeat. List.remove(Object) removes one
                                // matching element per call, so two equal tokens are still cleared
                                // by their two removals.
                                final Integer tempIndex = random.nextInt();
                                parallelExecutingResult.add(tempIndex);

                                executorService.submit(new Callable() {
                                    public Void call() throws Exception {

                                        MisaRiaProcessHelperOutput misaRiaProcessHelperOutput = null;
                                        try {

                                            // All launch parameters come from the primary side of
                                            // the configuration: primary ports, primary JVM
                                            // options and primary JMX port. The max heap is the
                                            // byte count computed in addProcessConfiguration.
                                            misaRiaProcessHelperOutput = misaRiaProcessInitManagerHelper.initOSProcessAsMicroserviceAndDoOtherSequenceOperation(
                                                    processName,
                                                    misaRiaJVMProcessConfiguration.getMisaRiaProcessType(),
                                                    misaRiaJVMProcessConfiguration.getJavaExecutablePath(),
                                                    misaRiaJVMProcessConfiguration.getAdditionalClassPath(),
                                                    misaRiaJVMProcessConfiguration.getPrimaryPort(),
                                                    misaRiaJVMProcessConfiguration.getPrimaryQueuePort(),
                                                    misaRiaJVMProcessConfiguration.getPrimaryTransmissionPort(),
                                                    misaRiaJVMProcessConfiguration.getStartLogMode(),
                                                    misaRiaJVMProcessConfiguration.getLocalServerName(),
                                                    misaRiaJVMProcessConfiguration.getWaitForProcessInitResponseTimeInMillis(),
                                                    misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis(),
                                                    misaRiaJVMProcessConfiguration.getConnectionSocketTimeoutInMillis(),
                                                    misaRiaJVMProcessConfiguration.getPrimaryJvmOptions(),
                                                    misaRiaJVMProcessConfiguration.isSetAllFilesToJVMAppClassLoader(),
                                                    misaRiaJVMProcessConfiguration.getTempRunningClassPath(),
                                                    misaRiaJVMProcessConfiguration.getMisaRiaMemoryOverFlowBehaviourSettings().getXmxInBytes(),
                                                    misaRiaJVMProcessConfiguration.getJmxEnabled(),
                                                    misaRiaJVMProcessConfiguration.getJmxOptions(),
                                                    misaRiaJVMProcessConfiguration.getPrimaryJmxPort(),
                                                    printStream
                                            );

                                            // Only the Process and its id come from the helper
                                            // output. Ports, server name, wait times and memory
                                            // needed are copied from the configuration, and the
                                            // detail is marked as using the primary ports. It is
                                            // put into processMap before the callback runs, so the
                                            // callback and the helpers already see the process as
                                            // running.
                                            MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = new MisaRiaOSProcessAsMicroserviceRuntimeDetail();
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setIsPrimaryPort(true);
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setProcess(misaRiaProcessHelperOutput.getProcess());
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setProcessId(misaRiaProcessHelperOutput.getProcessId());
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setServicePort(misaRiaJVMProcessConfiguration.getPrimaryPort());
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setQueuePort(misaRiaJVMProcessConfiguration.getPrimaryQueuePort());
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setTransmissionPort(misaRiaJVMProcessConfiguration.getPrimaryTransmissionPort());
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setJmxPort(misaRiaJVMProcessConfiguration.getPrimaryJmxPort());
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setLocalServerName(misaRiaJVMProcessConfiguration.getLocalServerName());
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessStartResponseTime(misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis());
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessDestroyResponseTime(misaRiaJVMProcessConfiguration.getWaitForProcessDestroyResponseTimeInMillis());
                                            misaRiaOSProcessAsMicroserviceRuntimeDetail.setMemoryNeededInBytes(misaRiaJVMProcessConfiguration.getMisaRiaMemoryOverFlowBehaviourSettings().getXmxInBytes());

                                            processMap.put(processName, misaRiaOSProcessAsMicroserviceRuntimeDetail);

                                            // The callback receives a one-element array holding
                                            // this name first and the stream second. In parallel
                                            // mode it runs on the pool thread.
                                            if(misaRiaCallbackWithArgsFunction != null){
                                                String[] processesNames = new String[1];
                                                processesNames[0] = processName;
                                                misaRiaCallbackWithArgsFunction.call(new Object[]{processesNames, printStream});
                                            }

                                            // print process details on the console - only when server application processes is not initialized
                                            if(isInitServerProcess == false) {
                                                //print details
                                                try {
                                                    // The summary is printed only for starts outside
                                                    // main server initialization. A print failure is
                                                    // reported, and the start still counts as
                                                    // successful.
                                                    String processSummary = MisaRiaSummaryForPrintingUtil.getMicroserviceProcessDetailsAsPrintCell(misaRiaOSProcessAsMicroserviceRuntimeDetail,
                                                            misaRiaJVMProcessConfiguration.getMisaRiaProcessType(),
                                                            processName);
                                                    printStream.println(processSummary);
                                                } catch (MisaRiaSummaryUtilException e) {
                                                    printStream.println("an error occurred during initializing process:"+processName+" it does not stop 'init' procedure - error caused by:");
                                                    e.printStackTrace(printStream);
                                                }
                                            }
                                            misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.TRUE);

                                        } catch (MisaRiaProcessHelperException e) {
                                            // On a helper failure the detail is marked failed and
                                            // any processMap entry for the name is removed, so a
                                            // partly registered process does not stay in the map.
                                            misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                                            misaRiaOperationOnProcessStatusDetail.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
                                            printStream.println("microservice:"+processName+" not started correctly, caused by:");
                                            e.printStackTrace(printStream);
                                            processMap.remove(processName);
                                        }
                                        finally {
                                            // Runs for every outcome so the calling thread's wait
                                            // can end. tempIndex is an Integer, so this resolves
                                            // to remove(Object) and removes the token. Passing an
                                            // int here would select remove(int index) instead.
                                            parallelExecutingResult.remove(tempIndex);
                                        }
                                        return null;
                                    }
                                });
                            }
                            else {

                                MisaRiaProcessHelperOutput misaRiaProcessHelperOutput = null;
                                try {

                                    // The sequential path repeats the parallel body on the calling
                                    // thread. It catches any Exception rather than only
                                    // MisaRiaProcessHelperException, so a failure in the callback
                                    // or in building the runtime detail also marks the name failed
                                    // and removes it from processMap.
                                    misaRiaProcessHelperOutput = misaRiaProcessInitManagerHelper.initOSProcessAsMicroserviceAndDoOtherSequenceOperation(
                                            processName,
                                            misaRiaJVMProcessConfiguration.getMisaRiaProcessType(),
                                            misaRiaJVMProcessConfiguration.getJavaExecutablePath(),
                                            misaRiaJVMProcessConfiguration.getAdditionalClassPath(),
                                            misaRiaJVMProcessConfiguration.getPrimaryPort(),
                                            misaRiaJVMProcessConfiguration.getPrimaryQueuePort(),
                                            misaRiaJVMProcessConfiguration.getPrimaryTransmissionPort(),
                                            misaRiaJVMProcessConfiguration.getStartLogMode(),
                                            misaRiaJVMProcessConfiguration.getLocalServerName(),
                                            misaRiaJVMProcessConfiguration.getWaitForProcessInitResponseTimeInMillis(),
                                            misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis(),
                                            misaRiaJVMProcessConfiguration.getConnectionSocketTimeoutInMillis(),
                                            misaRiaJVMProcessConfiguration.getPrimaryJvmOptions(),
                                            misaRiaJVMProcessConfiguration.isSetAllFilesToJVMAppClassLoader(),
                                            misaRiaJVMProcessConfiguration.getTempRunningClassPath(),
                                            misaRiaJVMProcessConfiguration.getMisaRiaMemoryOverFlowBehaviourSettings().getXmxInBytes(),
                                            misaRiaJVMProcessConfiguration.getJmxEnabled(),
                                            misaRiaJVMProcessConfiguration.getJmxOptions(),
                                            misaRiaJVMProcessConfiguration.getPrimaryJmxPort(),
                                            printStream
                                    );

                                    MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = new MisaRiaOSProcessAsMicroserviceRuntimeDetail();
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setIsPrimaryPort(true);
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setProcess(misaRiaProcessHelperOutput.getProcess());
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setProcessId(misaRiaProcessHelperOutput.getProcessId());
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setServicePort(misaRiaJVMProcessConfiguration.getPrimaryPort());
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setQueuePort(misaRiaJVMProcessConfiguration.getPrimaryQueuePort());
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setTransmissionPort(misaRiaJVMProcessConfiguration.getPrimaryTransmissionPort());
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setJmxPort(misaRiaJVMProcessConfiguration.getPrimaryJmxPort());
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setLocalServerName(misaRiaJVMProcessConfiguration.getLocalServerName());
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessStartResponseTime(misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis());
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessDestroyResponseTime(misaRiaJVMProcessConfiguration.getWaitForProcessDestroyResponseTimeInMillis());
                                    misaRiaOSProcessAsMicroserviceRuntimeDetail.setMemoryNeededInBytes(misaRiaJVMProcessConfiguration.getMisaRiaMemoryOverFlowBehaviourSettings().getXmxInBytes());

                                    processMap.put(processName, misaRiaOSProcessAsMicroserviceRuntimeDetail);

                                    if(misaRiaCallbackWithArgsFunction != null){
                                        String[] _processesNames = new String[1];
                                        _processesNames[0] = processName;
                                        misaRiaCallbackWithArgsFunction.call(new Object[]{_processesNames, printStream});
                                    }

                                    // print process details on the console - only when server application processes is not initialized
                                    if(isInitServerProcess == false) {
                                        //print details
                                        try {
                                            String processSummary = MisaRiaSummaryForPrintingUtil.getMicroserviceProcessDetailsAsPrintCell(
                                                    misaRiaOSProcessAsMicroserviceRuntimeDetail,
                                                    misaRiaJVMProcessConfiguration.getMisaRiaProcessType(),
                                                    processName);
                                            printStream.println(processSummary);
                                        } catch (MisaRiaSummaryUtilException e) {
                                            printStream.println("an error occurred during initializing process:" + processName + " it does not stop 'init' procedure - error caused by:");
                                            e.printStackTrace(printStream);
                                        }
                                    }
                                    misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.TRUE);

                                } catch (Exception e) {
                                    misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                                    misaRiaOperationOnProcessStatusDetail.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
                                    printStream.println("microservice:"+processName+" not started correctly, caused by:");
                                    e.printStackTrace(printStream);
                                    processMap.remove(processName);
                                }
                            }
                        }
                    }
                    else { // process is not configured in map
                        // Unconfigured names fail here, and no process is started for them.
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                        misaRiaOperationOnProcessStatusDetail.setErrorMessage("microservice:"+processName+ " is not configured, can not start them");
                    }
                } //end iterate by names

                // wait until all parallel start tasks are finished
                if (startParallelMode) {
                    // The calling thread spins until every submitted task has removed its token.
                    // Both locks stay held meanwhile, so other start, stop and terminate calls
                    // return "operation is executing by another thread".
                    while (parallelExecutingResult.size() > 0) {}
                }
            }
            finally {
                // shutdownNow runs after the wait, when every task has passed its finally block.
                // It also runs if the loop exits with an exception, which interrupts any tasks
                // still running.
                if(executorService != null){
                    executorService.shutdownNow();
                    executorService = null;
                }
            }

            // Returned after the executor is shut down but before the outer finally releases the
            // locks.
            return misaRiaOperationOnProcessSummary;
        } finally {
            // clean - unlock operation OS manipulation
            if (isLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION, printStream);
            }
            // clean - unlock operation selected processes
            misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK, printStream);
        }
    }

    /**
     * Prints one table built from processMap and the configuration map. A formatting failure
     * prints its stack trace to the same stream instead of throwing.
     */
    @Override
    public void printRunningProcessesSummary(PrintStream printStream) {
        String runningProcesses = null;
        try {
            runningProcesses = MisaRiaSummaryForPrintingUtil.getAllGivenMicroservicesProcessesAsPrintCell(processMap, jvmProcessConfigurationMap);
            printStream.println(runningProcesses);
        } catch (MisaRiaSummaryUtilException e) {
            e.printStackTrace(printStream);
        }
    }

    /**
     * Deletes microservice files under the disk lock only. The lock is checked before the
     * empty-names test, so an empty call still locks and unlocks. A name must have an information
     * entry in the STOPPED, TERMINATED or NEW state; its directory is then deleted and its entry
     * removed. The configuration map, processMap and the deactivated set are left unchanged.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary removeProcessesByNames(PrintStream printStream, String... names) {

        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
        Boolean isLocked = Boolean.FALSE;

        try {
            isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, MisaRiaLockedOperationType.REMOVE, printStream);
            // if not locked - it means that operation executing by another thread - so return message
            if (!isLocked) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("operation is executing by another thread");
                return misaRiaOperationOnProcessSummary;
            }

            if (names == null || names.length <= 0) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("no any processes selected to remove");
                return misaRiaOperationOnProcessSummary;
            }

            List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnProcessStatusDetailList = new ArrayList<>();
            misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(misaRiaOperationOnProcessStatusDetailList);

            for (String processName : names) {

                MisaRiaMicroserviceStateDetail misaRiaProcessInformationDetail = misaRiaProcessInformationDetailMap.get(processName);

                MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();
                misaRiaOperationOnProcessStatusDetail.setName(processName);
                misaRiaOperationOnProcessStatusDetailList.add(misaRiaOperationOnProcessStatusDetail);

                if (misaRiaProcessInformationDetail == null) {
                    misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                    misaRiaOperationOnProcessStatusDetail.setErrorMessage("can not find information for microservice:"+processName);
                }
                else if (!misaRiaProcessInformationDetail.getCurrentMisaRiaProcessState().equals(MisaRiaMicroserviceState.STOPPED) &&
                        !misaRiaProcessInformationDetail.getCurrentMisaRiaProcessState().equals(MisaRiaMicroserviceState.TERMINATED) &&
                        !misaRiaProcessInformationDetail.getCurrentMisaRiaProcessState().equals(MisaRiaMicroserviceState.NEW)) {
                    misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                    misaRiaOperationOnProcessStatusDetail.setErrorMessage("microservice is in incorrect type:"+misaRiaProcessInformationDetail.getCurrentMisaRiaProcessState());
                }
                else {

                    try {
                        this.removeProcessContentFromDiskInternal(processName);
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.TRUE);
                    } catch (MisaRiaProcessManagerException e) {
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                        misaRiaOperationOnProcessStatusDetail.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
                    }
                }
            }

            return misaRiaOperationOnProcessSummary;
        } finally {
            // clean - unlock operation selected processes
            if (isLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, printStream);
            }
        }
    }

    /**
     * Walks the whole information detail map and removes only entries in STOPPED or TERMINATED.
     * Unlike removeProcessesByNames, a microservice still in NEW, such as one distributed but
     * never started, gets a failed detail. Removing entries during the iteration is allowed
     * because ConcurrentHashMap iterators are weakly consistent and never throw
     * ConcurrentModificationException.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary removeAllProcesses(PrintStream printStream) {

        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
        Boolean isLocked = Boolean.FALSE;

        try {
            isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, MisaRiaLockedOperationType.REMOVE, printStream);
            // if not locked - it means that operation executing by another thread - so return message
            if (!isLocked) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("operation is executing by another thread");
                return misaRiaOperationOnProcessSummary;
            }

            // An empty information map gives an empty summary after the lock has been taken, with
            // no detail list attached.
            if(misaRiaProcessInformationDetailMap.size() <= 0){
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("microservice information map is empty");
                return misaRiaOperationOnProcessSummary;
            }

            List<MisaRiaOperationOnMicroserviceStatusDetail> misaRiaOperationOnProcessStatusDetailList = new ArrayList<>();
            misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(misaRiaOperationOnProcessStatusDetailList);

            for (Map.Entry<String, MisaRiaMicroserviceStateDetail> processStatusEntry : misaRiaProcessInformationDetailMap.entrySet()) {
                String processName = processStatusEntry.getKey();
                MisaRiaMicroserviceStateDetail misaRiaProcessInformationDetail = processStatusEntry.getValue();

                MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();
                misaRiaOperationOnProcessStatusDetail.setName(processName);
                misaRiaOperationOnProcessStatusDetailList.add(misaRiaOperationOnProcessStatusDetail);

                if (!misaRiaProcessInformationDetail.getCurrentMisaRiaProcessState().equals(MisaRiaMicroserviceState.STOPPED) &&
                        !misaRiaProcessInformationDetail.getCurrentMisaRiaProcessState().equals(MisaRiaMicroserviceState.TERMINATED)) {
                    misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                    misaRiaOperationOnProcessStatusDetail.setErrorMessage("microservice is in incorrect state:"+misaRiaProcessInformationDetail.getCurrentMisaRiaProcessState());
                }
                else {

                    try {
                        this.removeProcessContentFromDiskInternal(processName);
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.TRUE);
                    } catch (MisaRiaProcessManagerException e) {
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                        misaRiaOperationOnProcessStatusDetail.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
                    }
                }
            }

            return misaRiaOperationOnProcessSummary;
        } finally {
            // clean - unlock operation selected processes
            if (isLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, printStream);
            }
        }
    }

    /**
     * First step of an upload. It gets the temporary zip file for this session and microservice
     * and sets its length to fileSize, so parts can later be written at any offset inside it.
     * savePartZipFileForProcessDistribution uses that length to reject parts that would run past
     * the end. setLength truncates an existing longer file and extends a shorter one. Failures go
     * into the summary's error fields and the log rather than being thrown.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary startProcessDistribution(String sessionId, Long fileSize, String processName, PrintStream printStream) {
        // create temp zip file with given size

        File microserviceZipFile = null;
        RandomAccessFile randomAccessFile = null;

        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
        Boolean isLocked = Boolean.FALSE;
        try {
            isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, MisaRiaLockedOperationType.START_DISTRIBUTION, printStream);
            // if not locked - it means that operation executing by another thread - so return message
            if (!isLocked) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("operation is executing by another thread");
                return misaRiaOperationOnProcessSummary;
            }

            try {
                microserviceZipFile = MisaRiaFileUtil.getTempMicroserviceZipFile(sessionId, processName);

                randomAccessFile = new RandomAccessFile(microserviceZipFile, "rw");
                randomAccessFile.setLength(fileSize);

            } catch (IOException | MisaRiaFileUtilException e) {
                misaRiaLogger.log(25, LogMode.ERROR, "an error occurred during starting process distribution for session id:" + sessionId + ", process name:" + processName + " caused by:", e);
                misaRiaOperationOnProcessSummary.setError(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
            } finally {

                // The nested finally closes the file handle before the outer finally releases the
                // disk lock. A close failure replaces any earlier throwable text in the summary.
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        misaRiaLogger.log(252, LogMode.ERROR, "an error occurred during closing random access file for session id:" + sessionId + ", process name:" + processName + " caused by:", e);
                        misaRiaOperationOnProcessSummary.setError(Boolean.TRUE);
                        misaRiaOperationOnProcessSummary.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
                    }
                }
            }

            return misaRiaOperationOnProcessSummary;

        } finally {
            // clean - unlock operation selected processes
            if (isLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, printStream);
            }
        }
    }

    /**
     * Writes one chunk of an upload at its fixed position in the preallocated file, so parts may
     * arrive in any order. Each call opens and closes the file and needs the disk lock. A part
     * sent while another disk operation holds that lock is not written; it comes back as an empty
     * summary and is lost unless it is sent again.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary savePartZipFileForProcessDistribution(String sessionId, String processName, Integer partNumber, byte[] data, PrintStream printStream) {

        // The log mode is read fresh here, not from the cached logMode field.
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(26, LogMode.DEBUG, "session id:" + sessionId + ", process name:" + processName + " part number:" + partNumber);
        }

        RandomAccessFile randomAccessFile = null;

        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
        Boolean isLocked = Boolean.FALSE;
        try {
            isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, MisaRiaLockedOperationType.SAVE_PART, printStream);
            // if not locked - it means that operation executing by another thread - so return message
            if (!isLocked) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("operation is executing by another thread");
                return misaRiaOperationOnProcessSummary;
            }

            try {
                File microserviceZipFile = MisaRiaFileUtil.getTempMicroserviceZipFile(sessionId, processName);

                randomAccessFile = new RandomAccessFile(microserviceZipFile, "rw");
                // partNumber is widened to long before the multiplication, so the offset is
                // computed in long arithmetic. With a chunk size of C bytes, part 3 starts at byte
                // 3*C. A 100-byte last part there is accepted only if 3*C+100 does not exceed the
                // length set by startProcessDistribution. A negative part number is rejected by
                // the same test.
                long offset = (long) partNumber * MisaRiaConstants.ZIP_FILE_CHUNK_SIZE;
                if (partNumber < 0 || offset + data.length > randomAccessFile.length()) {
                    throw new IOException("part number:" + partNumber + " is out of range of zip file for session id:" + sessionId + ", process name:" + processName);
                }
                randomAccessFile.seek(offset);
                randomAccessFile.write(data);

            } catch (IOException | MisaRiaFileUtilException e) {
                misaRiaLogger.log(262, LogMode.ERROR, "an error occurred during writing data for session id:" + sessionId + ", process name:" + processName + " part number:" + partNumber + " caused by:", e);
                misaRiaOperationOnProcessSummary.setError(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
            } finally {

                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException e) {
                        misaRiaLogger.log(263, LogMode.ERROR, "an error occurred during closing random access file for session id:" + sessionId + ", process name:" + processName + " part number:" + partNumber + " caused by:", e);
                        misaRiaOperationOnProcessSummary.setError(Boolean.TRUE);
                        misaRiaOperationOnProcessSummary.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
                    }
                }
            }

            return misaRiaOperationOnProcessSummary;

        } finally {
            // clean - unlock operation selected processes
            if (isLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, printStream);
            }
        }

    }

    /**
     * The order of steps matters. Existing microservice content is deleted first so files from an
     * older build do not mix with the new one. Then the directory is recreated, the session's zip
     * is unpacked into it, DISTRIBUTED is recorded, and only then is the session's temp directory
     * deleted. Any exception skips the remaining steps and is recorded in the summary, so on
     * failure the temp zip stays and no state is recorded.
     */
    @Override
    public MisaRiaOperationOnMicroserviceSummary finishProcessDistribution(String sessionId, String processName, PrintStream printStream) {

        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();

        Boolean isLocked = Boolean.FALSE;
        try {
            isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, MisaRiaLockedOperationType.FINISH_DISTRIBUTION, printStream);
            // if not locked - it means that operation executing by another thread - so return message
            if (!isLocked) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("operation is executing by another thread");
                return misaRiaOperationOnProcessSummary;
            }

            try {

                MisaRiaFileUtil.deleteMicroserviceContent(processName, printStream);

                File microserviceDirectory = MisaRiaFileUtil.getMicroserviceDirectoryAndCreateItIfDoesNotExists(processName);
                File microserviceZipFile = MisaRiaFileUtil.getTempMicroserviceZipFile(sessionId, processName);

                MisaRiaFileUtil.unzipFileToFolder(processName, microserviceZipFile.getCanonicalPath(), microserviceDirectory.getCanonicalPath());

                // For a name with no information entry, this creates one with current state NEW
                // and the ready-to-start flag set. For an existing entry, only the ready flag and
                // the distributed date change; the current state stays as it was.
                this.setCurrentProcessState(processName, MisaRiaMicroserviceState.DISTRIBUTED);

                MisaRiaFileUtil.deleteTempDirectoryBasedOnSessionId(sessionId);

            } catch (Exception e) {
                misaRiaLogger.log(27, LogMode.ERROR, "an error occurred during unzipping file for session id" + sessionId + " caused by:", e);
                misaRiaOperationOnProcessSummary.setError(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(e));
            }

            return misaRiaOperationOnProcessSummary;

        } finally {
            // clean - unlock operation selected processes
            if (isLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_DISK_MANIPULATION, printStream);
            }
        }
    }

    /**
     * Never returns null: an absent name yields a new detail with running set to FALSE. A present
     * name returns the live object stored in processMap, so changes made to it affect the manager.
     */
    @Override
    public MisaRiaOSProcessAsMicroserviceRuntimeDetail getMisaRiaOSProcessAsMicroserviceRuntimeDetails(String microserviceName) {

        if(this.processMap.get(microserviceName) == null){
            MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = new MisaRiaOSProcessAsMicroserviceRuntimeDetail();
            misaRiaOSProcessAsMicroserviceRuntimeDetail.setRunning(Boolean.FALSE);
            return misaRiaOSProcessAsMicroserviceRuntimeDetail;
        }
        return this.processMap.get(microserviceName);
    }

    @Override
    public MisaRiaJVMProcessConfiguration getJVMProcessConfiguration(String microserviceName) {
        return this.jvmProcessConfigurationMap.get(microserviceName);
    }

    /**
     * The directory is deleted before the information entry is removed. If deletion throws, the
     * entry stays, and a later remove call can try again.
     */
    private void removeProcessContentFromDiskInternal(String processName) throws MisaRiaProcessManagerException {

        try {
            MisaRiaFileUtil.deleteMicroserviceDirectoryAndContent(processName);
        } catch (MisaRiaFileUtilException e) {
            throw new MisaRiaProcessManagerException("an error occurred during removing microservice content:"+processName+" caused by:",e);
        }
        misaRiaProcessInformationDetailMap.remove(processName);

    }

    /**
     * Decides whether a request for microserviceName may be sent to port. The global flag is
     * checked first, then the name must be in processMap. The current service port matches
     * directly; the old service port matches only while isAvailableOldPorts is true. For example,
     * with service port 9101, old port 9100 and old ports available, a request for 9100 returns
     * true; once old ports are unavailable, the same request returns false.
     */
    @Override
    public boolean isMicroserviceAvailableOnPort(String microserviceName, int port, PrintStream ps) {
        if(!this.isAvailableAllLocalMicroservices){
            return false;
        }

        MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = null;
        if(this.processMap.get(microserviceName) == null){
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                misaRiaLogger.log(31, LogMode.DEBUG, microserviceName + " and port:"+port+", configuration is null");
            }
            return false;
        }

        misaRiaOSProcessAsMicroserviceRuntimeDetail = this.processMap.get(microserviceName);

        int servicePort = misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort();

        if(servicePort == port){
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                misaRiaLogger.log(312, LogMode.DEBUG, microserviceName + " and port:"+port+", service port is available and is:"+servicePort);
            }
            return true;
        }
        else{
            if(misaRiaOSProcessAsMicroserviceRuntimeDetail.isAvailableOldPorts()){
                if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                    misaRiaLogger.log(313, LogMode.DEBUG, microserviceName + " and port:"+port+" old ports are available");
                }

                servicePort = misaRiaOSProcessAsMicroserviceRuntimeDetail.getOldServicePort();

                if(servicePort == port){
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                        misaRiaLogger.log(314, LogMode.DEBUG, microserviceName + " and port:"+port+" , old service port is available and is:"+servicePort);
                    }
                    return true;
                }
            }
        }

        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
            misaRiaLogger.log(315, LogMode.DEBUG, "microservice:" + microserviceName + " is running " + " but port:"+port+" is not available now");
        }

        return false;
    }

    /**
     * The result type is chosen by the caller's assignment. The cast is unchecked, so a mismatched
     * type fails with ClassCastException at the caller, not here.
     */
    @Override
    public <T> T getMicroserviceConfiguration(String microserviceName) {

        MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
        return (T)misaRiaMainServerContainer.getMisaRiaMicroserviceConfiguration(microserviceName);
    }

    /**
     * Replaces only this field. The memory and keeper helpers keep the map that was given to them
     * in the constructor.
     */
    public void setProcessMap(Map<String,MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap) {
        this.processMap = processMap;
    }

    public void setSilentErrorMessageMode(boolean silentErrorMessageMode) {
        isSilentErrorMessageMode = silentErrorMessageMode;
    }

    public void setSilentStackTraceMode(boolean silentStackTraceMode) {
        isSilentStackTraceMode = silentStackTraceMode;
    }

    /**
     * The activation helpers work only on the deactivated set: a name is active exactly when it is
     * absent from that set.
     */
    protected void setActivatedMicroserviceInternal(String microserviceName){
        deactivedMicroservicesSet.remove(microserviceName);
    }

    protected void setDectivatedMicroserviceInternal(String microserviceName){
        deactivedMicroservicesSet.add(microserviceName);
    }

    protected boolean isActivatedInternal(String microserviceName){

        if(!deactivedMicroservicesSet.contains(microserviceName)){
            return true;
        }
        return false;
    }

    /**
     * Adds every name that has an information entry to the deactivated set. Names deactivated
     * earlier that have no entry stay in the set.
     */
    protected void setDeactivatedAllMicroservicesInternal(){
        Set<Map.Entry<String, MisaRiaMicroserviceStateDetail>> entrySet = misaRiaProcessInformationDetailMap.entrySet();

        for (Map.Entry<String, MisaRiaMicroserviceStateDetail> entry : entrySet) {
            String microserviceName = entry.getKey();
            if(!deactivedMicroservicesSet.contains(microserviceName)){
                deactivedMicroservicesSet.add(microserviceName);
            }
        }
    }

    /**
     * Clearing the set reactivates every name at once, including names that were deactivated one
     * by one.
     */
    protected void setActivatedAllMicroservicesInternal(){
        deactivedMicroservicesSet.clear();
    }

    /**
     * Null or empty arrays are ignored. Names are added whether or not they have an information
     * entry, unlike in setDeactivatedMicroservice.
     */
    protected void setDeactivatedMicroservicesInternal(String[] microserviceNames){
        if(microserviceNames != null && microserviceNames.length > 0){
            List list = Arrays.asList(microserviceNames);
            deactivedMicroservicesSet.addAll(list);
        }
    }

    protected void setActivatedMicroservicesInternal(String[] microserviceNames){
        if(microserviceNames != null && microserviceNames.length > 0){
            List list = Arrays.asList(microserviceNames);
            deactivedMicroservicesSet.removeAll(list);
        }
    }

    /**
     * Returns a copy, so callers can change the list without touching the concurrent set. Its
     * order follows the set's iteration order, which is unspecified.
     */
    protected List<String> getDeactivatedMicroservicesList(){
        List<String> _localList = new ArrayList<>();
        _localList.addAll(deactivedMicroservicesSet);
        return _localList;
    }

    /**
     * Computes all names with an information entry minus the deactivated ones. For example, with
     * entries A, B and C and the deactivated set {B, X}, the result holds A and C; X has no effect
     * because it has no entry. The order of the result is not defined.
     */
    protected List<String> getActivatedMicroservicesList(){
        Set<String> allMicroservices = misaRiaProcessInformationDetailMap.keySet();

        Set _localAllMicroservices = new HashSet();
        _localAllMicroservices.addAll(allMicroservices);

        Set<String> deactivatedMicroservices = deactivedMicroservicesSet;

        _localAllMicroservices.removeAll(deactivatedMicroservices);
        List activatedMicroservicesList = new ArrayList();
        activatedMicroservicesList.addAll(_localAllMicroservices);

        return activatedMicroservicesList;
    }

    /**
     * Copy of the information map's key set, covering every recorded state, including STOPPED,
     * TERMINATED and NEW.
     */
    protected List<String> getAllMicroservicesList(){
        List<String> _localList = new ArrayList<>();
        Set<String> allMicroservices = misaRiaProcessInformationDetailMap.keySet();
        _localList.addAll(allMicroservices);
        return _localList;
    }

    /**
     * Records a state change for processName, and is the only place in this class that creates
     * information entries. A missing entry is created with its created, distributed and updated
     * dates all set to now and previous state NEW. Its process type comes from the configuration
     * when there is one.
     */
    protected void setCurrentProcessState(String processName, MisaRiaMicroserviceState misaRiaProcessState){
        //get microservice state information
        MisaRiaMicroserviceStateDetail misaRiaProcessInformationDetail = misaRiaProcessInformationDetailMap.get(processName);
        //set new states for process
        String nowDate = ThreadSafeDateFormat.format(new Date(), "yyyy-MM-dd hh:mm:ss");

        if(misaRiaProcessInformationDetail == null){
            // create new
            misaRiaProcessInformationDetail = new MisaRiaMicroserviceStateDetail();
            //first step set created date and distributed date to now
            misaRiaProcessInformationDetail.setCreatedDateTime(nowDate);
            misaRiaProcessInformationDetail.setDistributedDateTime(nowDate);
            misaRiaProcessInformationDetail.setUpdatedDateTime(nowDate);
            //set process type
            MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(processName);
            if(misaRiaJVMProcessConfiguration != null) {
                MisaRiaMicroserviceType misaRiaProcessType = misaRiaJVMProcessConfiguration.getMisaRiaProcessType();
                misaRiaProcessInformationDetail.setMisaRiaProcessType(misaRiaProcessType);
            }
            else{
                try {
                    // Used when the name has no configuration, for example a name only seen
                    // through distribution. If the lookup fails, the type is set to UNKNOWN and
                    // the entry is still created.
                    MisaRiaMicroserviceType misaRiaProcessType = MisaRiaMicroserviceConfigurationUtil.getMicroserviceType(processName);
                    misaRiaProcessInformationDetail.setMisaRiaProcessType(misaRiaProcessType);
                } catch (MisaRiaConfigurationUtilException e) {
                    misaRiaLogger.log(32, LogMode.ERROR,"an unexpected error occurred during finding microservice enums for process:"+processName+ " caused by:",e);
                    misaRiaProcessInformationDetail.setMisaRiaProcessType(MisaRiaMicroserviceType.UNKNOWN);
                }
            }

            // A first DISTRIBUTED call stores NEW as the current state and marks the microservice
            // ready to start. removeProcessesByNames therefore accepts it, while
            // removeAllProcesses does not.
            if(misaRiaProcessState.equals(MisaRiaMicroserviceState.DISTRIBUTED)){
                misaRiaProcessInformationDetail.setReadyToStartAfterDistributionProcess(Boolean.TRUE);
                //set current process state to NEW because distribution means that no RUNNING AND NON STOPPED
                misaRiaProcessInformationDetail.setCurrentMisaRiaProcessState(MisaRiaMicroserviceState.NEW);
            }
            else{ // if state is diffrent from distributed
                misaRiaProcessInformationDetail.setCurrentMisaRiaProcessState(misaRiaProcessState);
            }
            misaRiaProcessInformationDetail.setPreviousMisaRiaProcessState(MisaRiaMicroserviceState.NEW);

            // put detail to map
            misaRiaProcessInformationDetailMap.put(processName, misaRiaProcessInformationDetail);

        } else {
            //set detail according to new state of microservice
            MisaRiaMicroserviceState oldMisaRiaProcessState = misaRiaProcessInformationDetail.getCurrentMisaRiaProcessState();
            //set proper state of microservice
            switch(misaRiaProcessState) {
                // Starting clears the ready-after-distribution flag and moves the old current
                // state into previous.
                case RUNNING:
                    misaRiaProcessInformationDetail.setReadyToStartAfterDistributionProcess(Boolean.FALSE);
                    misaRiaProcessInformationDetail.setUpdatedDateTime(nowDate);
                    misaRiaProcessInformationDetail.setCurrentMisaRiaProcessState(misaRiaProcessState);
                    misaRiaProcessInformationDetail.setPreviousMisaRiaProcessState(oldMisaRiaProcessState);
                    break;
                // DISTRIBUTED on an existing entry updates only the ready flag and the distributed
                // date. Current state, previous state and updated date are left unchanged, so a
                // running microservice still shows RUNNING after a new build arrives.
                case DISTRIBUTED:
                    misaRiaProcessInformationDetail.setReadyToStartAfterDistributionProcess(Boolean.TRUE);
                    misaRiaProcessInformationDetail.setDistributedDateTime(nowDate);
                    break;
                // STOPPED, TERMINATED and every other state move the current state into previous
                // and store the new one, leaving the ready flag as it was. For example, RUNNING
                // followed by STOPPED gives previous RUNNING and current STOPPED.
                default:
                    misaRiaProcessInformationDetail.setUpdatedDateTime(nowDate);
                    misaRiaProcessInformationDetail.setPreviousMisaRiaProcessState(oldMisaRiaProcessState);
                    misaRiaProcessInformationDetail.setCurrentMisaRiaProcessState(misaRiaProcessState);
                    break;
            }
        }
    }
}
