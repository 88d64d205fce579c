/*
 * Periodically builds a nested snapshot of host, main-server, microservice and technical-process
 * state, and publishes it to callers and, optionally, over JMX. start registers
 * checkPeriodicAllEnvironmentStateAndSetToPublicMap with the loop manager and, when JMX is
 * enabled, registers an MBean whose callback returns the string-converted snapshot; stop undoes
 * both. Each refresh builds a new tree of HashMaps from helper methods that read the system
 * container and its managers, then swaps both published maps by reference. Most helpers turn their
 * own failures into empty or default results through handleExceptionAndLogIt, which, while
 * started, replaces the published snapshot with a single ERROR entry.
 */
package com.misaria.impl.manager.monitoring;

import com.misaria.common.balancer.configuration.MisaRiaCommonBalancerConnectionToServerConfiguration;
import com.misaria.common.configuration.main.MisaRiaMainServerConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.enums.entrypoint.MisaRiaCommonEntryPointType;
import com.misaria.common.enums.memory.MisaRiaMemoryType;
import com.misaria.common.eventlog.entry.MisaRiaCommonEventLogEntry;
import com.misaria.common.healthcheck.main.MisaRiaCommonMainServerHealthCheckStatusDetail;
import com.misaria.common.healthcheck.main.MisaRiaCommonMainServerHealthCheckStatusDetail.MainServerStatusDetail;
import com.misaria.common.healthcheck.microservice.MisaRiaCommonMicroserviceHealthCheckStatusDetail;
import com.misaria.common.microservice.information.MisaRiaCommonMicroserviceStateDetail;
import com.misaria.common.technical.runtime.MisaRiaCommonOSProcessAsTechnicalRuntimeDetail;
import com.misaria.common.various.MisaRiaMainServerProductInformation;
import com.misaria.impl.manager.monitoring.mbean.allenvironmentstate.impl.MisaRiaAllEnvironmentStateMBeanImpl;
import com.misaria.impl.manager.monitoring.mbean.allenvironmentstate.interfaces.MisaRiaAllEnvironmentStateMBean;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.loop.MisaRiaLoopManager;
import com.misaria.impl.util.loop.exception.MisaRiaLoopManagerException;
import com.misaria.impl.util.memory.MisaRiaMemoryUtil;
import com.misaria.impl.util.memory.exception.MisaRiaMemoryUtilException;
import com.misaria.impl.util.processor.MisaRiaProcessorUtil;
import com.misaria.impl.util.rewrite.MisaRiaRewriteUtil;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.function.MisaRiaCallbackFunction;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsAndResultFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.eventlog.MisaRiaEventLogManager;
import com.misaria.interfaces.manager.eventlog.entry.MisaRiaEventLogEntry;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;
import com.misaria.interfaces.manager.microserviceprocess.exception.MisaRiaProcessManagerException;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.MisaRiaMicroserviceStateDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.manager.monitoring.MisaRiaMonitoringManager;
import com.misaria.interfaces.manager.monitoring.exception.MisaRiaMonitoringManagerException;
import com.misaria.interfaces.manager.technicalprocess.MisaRiaTechnicalProcessManager;
import com.misaria.interfaces.manager.technicalprocess.technical.runtime.MisaRiaOSProcessAsTechnicalRuntimeDetail;
import com.misaria.interfaces.server.jnative.MisaRiaNativeServer;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

/**
 * Monitoring manager
 */
@SuppressWarnings("rawtypes")
public class MisaRiaMonitoringManagerImpl implements MisaRiaMonitoringManager {

    /**
     * Fixed JMX object name used both to register and to unregister the bean, so only one instance
     * of this manager can expose it on a given platform MBean server at a time.
     */
    private static final String ALL_ENVIRONMENT_STATE_MBEAN_NAME = "com.misaria.jmx:type=allEnvironmentState";

    /**
     * Period handed to the loop manager for the refresh callback; it is read only in start, so
     * changing it later has no effect on a running loop.
     */
    private int howOftenRefreshAllEnvironmentStateInMillis;
    /**
     * When false, start and stop skip all MBean server work and only the periodic refresh runs.
     */
    private boolean isJMXEnable;

    /**
     * Latest snapshot as a raw tree of maps, replaced as a whole by each refresh or by the error
     * handler, never edited in place; getAllEnvironmentState copies its top level.
     */
    private Map environmentStateMap;
    /**
     * String-converted twin of environmentStateMap, rebuilt from the same tree each time; this is
     * what the JMX callback returns.
     */
    private Map environmentStateMapConvertedToMapOfStrings;
    /**
     * Id returned by the loop manager in start; stop and the failure path in start need it to stop
     * the same periodic task.
     */
    private String loopTaskId;

    private MisaRiaLogger misaRiaLogger;

    /**
     * Guards start and stop against repeated calls and also decides whether
     * handleExceptionAndLogIt records anything; volatile because it is read from the loop
     * manager's refresh callback as well as from start and stop.
     */
    private volatile boolean isStarted;

    /**
     * Both published maps start empty, so getAllEnvironmentState returns an empty map until the
     * first refresh completes or an error is recorded.
     */
    public MisaRiaMonitoringManagerImpl(int howOftenRefreshAllEnvironmentStateInMillis, boolean isJMXEnable) {
        this.isStarted = false;
        this.howOftenRefreshAllEnvironmentStateInMillis = howOftenRefreshAllEnvironmentStateInMillis;
        this.isJMXEnable = isJMXEnable;
        this.environmentStateMap = new HashMap();
        this.environmentStateMapConvertedToMapOfStrings = new HashMap();
        // The logger is captured once here and later used only by handleExceptionAndLogIt; start
        // fetches its own reference for the loop manager.
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
    }

    @Override
    public void start(PrintStream out) throws MisaRiaMonitoringManagerException {

        // A second start on a running manager is a no-op, so no second loop task or MBean
        // registration is created.
        if(this.isStarted) {
            return;
        }

        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        MisaRiaLoopManager misaRiaLoopManager = MisaRiaLoopManager.getInstance();
        // This local logger shadows the field and is only passed to the loop manager with the
        // task.
        MisaRiaLogger misaRiaLogger = misaRiaSystemContainer.getMisaRiaLogger();

        try {
            // The loop task is registered before any JMX work so the refresh is already scheduled
            // when the bean goes live; the returned id is kept for stop and for the rollback
            // below.
            this.loopTaskId = misaRiaLoopManager.registerAndStartFunction(new MisaRiaCallbackFunction() {
                @Override
                public void call() {
                    // Runs one full refresh per tick; exceptions inside it are caught there and
                    // not passed back to the loop manager.
                    checkPeriodicAllEnvironmentStateAndSetToPublicMap();
                }
            }, this.howOftenRefreshAllEnvironmentStateInMillis, misaRiaLogger);
        } catch(MisaRiaLoopManagerException je) {
            // A loop registration failure leaves isStarted false and nothing registered with JMX,
            // so start can be retried.
            throw new MisaRiaMonitoringManagerException("an unexpected error occurred during starting monitoring caused by:", je);
        }

        // JMX exposure happens only after the loop task exists, so a failed registration must stop
        // that task before the exception leaves start.
        if(this.isJMXEnable) {
            try {
                exposeJMXBeans(out);
            } catch(MisaRiaMonitoringManagerException me) {
                try {
                    // Rolls back the loop task so a failed start does not leave a refresh running
                    // while isStarted is still false.
                    misaRiaLoopManager.stopFunction(this.loopTaskId);
                } catch(MisaRiaLoopManagerException je) {
                    // the original failure is the one reported
                }
                // The JMX error is rethrown as is and isStarted stays false, so a later start
                // begins from scratch.
                throw me;
            }
        }

        // Set only after both the loop task and the optional MBean are in place; until then
        // handleExceptionAndLogIt ignores refresh errors.
        this.isStarted = true;
    }

    @Override
    public void stop(PrintStream out) throws MisaRiaMonitoringManagerException {

        // Calling stop on a manager that is not started, or was already stopped, returns without
        // touching the loop manager or JMX.
        if(!this.isStarted) {
            return;
        }

        // The flag is cleared before stopping the task, so a refresh still running after this
        // point records no errors; and if stopFunction throws below, the manager already counts as
        // stopped and a second stop returns at once.
        this.isStarted = false;
        MisaRiaLoopManager misaRiaLoopManager = MisaRiaLoopManager.getInstance();

        try {
            // Stops the task with the id saved in start; a failure is wrapped and the JMX
            // unregistration below is then not attempted.
            misaRiaLoopManager.stopFunction(this.loopTaskId);
        } catch(MisaRiaLoopManagerException je) {
            throw new MisaRiaMonitoringManagerException("an unexpected error occurred during stopping monitoring caused by:", je);
        }

        if(this.isJMXEnable) {
            try {
                // Unregisters by the same fixed name used in exposeJMXBeans; any failure,
                // including the name not being registered, is wrapped as a monitoring exception.
                ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(ALL_ENVIRONMENT_STATE_MBEAN_NAME));
            } catch(Throwable th) {
                throw new MisaRiaMonitoringManagerException("an unexpected error occurred during stopping JMX monitoring caused by:", th);
            }
        }
    }

    /**
     * Returns a new HashMap holding the top-level entries (OS, MAIN_SERVER, MICROSERVICES,
     * TECH_MICROSERVICES, or ERROR after a failure); the nested maps are shared with the published
     * snapshot, which the refresh never changes after publishing it.
     */
    @Override
    public <T> T getAllEnvironmentState() {
        // Copying guards the published map against callers adding or removing top-level keys; the
        // generic return is an unchecked cast, so the caller's target type must be a Map.
        Map resultMap = new HashMap();
        resultMap.putAll(this.environmentStateMap);
        return (T) resultMap;
    }

    /**
     * Registers one StandardMBean backed by a callback into this manager; every failure, including
     * a duplicate name, comes back as MisaRiaMonitoringManagerException.
     */
    private void exposeJMXBeans(PrintStream out) throws MisaRiaMonitoringManagerException {

        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

            // The callback ignores its arguments and returns a fresh copy of the string-converted
            // snapshot, so each JMX read sees whatever the last refresh or error published.
            MisaRiaAllEnvironmentStateMBeanImpl monitoringImpl = new MisaRiaAllEnvironmentStateMBeanImpl(new MisaRiaCallbackWithArgsAndResultFunction() {
                @Override
                public <T> T call(Object[] data) {
                    return (T) getAllEnvironmentStateConvertedToMapOfStrings();
                }
            });

            // StandardMBean binds the implementation to the MisaRiaAllEnvironmentStateMBean
            // interface explicitly, so the implementation class does not need to follow the
            // standard MBean naming convention.
            StandardMBean mbean = new StandardMBean(monitoringImpl, MisaRiaAllEnvironmentStateMBean.class);
            ObjectName name = new ObjectName(ALL_ENVIRONMENT_STATE_MBEAN_NAME);
            // The object name is fixed. A second registration on the same platform MBean server
            // throws InstanceAlreadyExistsException, which surfaces as
            // MisaRiaMonitoringManagerException.
            mbs.registerMBean(mbean, name);

            // Printed only after registration succeeded; a failure skips it and goes to the catch
            // below.
            out.println("JMX manager started");
        } catch(Throwable th) {
            throw new MisaRiaMonitoringManagerException("an unexpected error occurred during starting JMX monitoring caused by:", th);
        }
    }

    /**
     * JMX-side counterpart of getAllEnvironmentState: a shallow copy of the string-converted map,
     * taken at the moment the bean is read.
     */
    private <T> T getAllEnvironmentStateConvertedToMapOfStrings() {
        Map resultMap = new HashMap();
        resultMap.putAll(this.environmentStateMapConvertedToMapOfStrings);
        return (T) resultMap;
    }

    @SuppressWarnings("unchecked")
    private void checkPeriodicAllEnvironmentStateAndSetToPublicMap() {

        Map resultMap = null;

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager = misaRiaSystemContainer.getMisaRiaMicroserviceProcessManager();

            // Tree layout, for example the system CPU load ends up at
            // resultMap.get("OS").get("RUNTIME").get("cpu").get("cpuUtil"); each level is a new
            // HashMap put into its parent before it is filled.
            resultMap = new HashMap();
            Map osMap, osRuntimeMap, osRuntimeCpuMap, osRuntimeMemoryMap;
            resultMap.put("OS",(osMap=new HashMap()));
            osMap.put("RUNTIME",(osRuntimeMap=new HashMap()));
            osRuntimeMap.put("cpu",(osRuntimeCpuMap=new HashMap()));
            // The CPU value is put without a guard, so an exception from the processor helper
            // aborts the whole refresh.
            osRuntimeCpuMap.put("cpuUtil",MisaRiaProcessorUtil.getSystemCpuLoad());
            osRuntimeMap.put("memory",(osRuntimeMemoryMap=new HashMap()));
            // Empty when the memory helper failed. Otherwise keyed by the MisaRiaMemoryType FREE
            // and TOTAL names.
            osRuntimeMemoryMap.putAll((Map) getSystemMemory());

            Map mainServerMap, mainServerRuntimeMap;
            resultMap.put("MAIN_SERVER",(mainServerMap=new HashMap()));
            mainServerMap.put("RUNTIME",(mainServerRuntimeMap=new HashMap()));
            Map mainServerRuntimeStateMap;
            mainServerRuntimeMap.put("state",(mainServerRuntimeStateMap=new HashMap()));
            // Three flags read straight from the system container; that helper has no catch, so
            // its failures also abort the refresh.
            mainServerRuntimeStateMap.putAll(getMainServerRuntimeStateMap());
            Map mainServerRuntimeServersMap;
            mainServerRuntimeMap.put("servers",(mainServerRuntimeServersMap=new HashMap()));

            // The helper always returns a detail object, possibly half filled after a caught
            // failure, so the memory and CPU reads below do not need a null check.
            MisaRiaCommonMainServerHealthCheckStatusDetail misaRiaCommonMainServerHealthCheckStatusDetail = getMainServerInformation();

            // The server array is null when the container reported no servers or the helper failed
            // before setting it; the servers map then stays empty.
            if(misaRiaCommonMainServerHealthCheckStatusDetail.getMainServerStatusDetails() != null) {
                for(MainServerStatusDetail mainServerStatusDetail : misaRiaCommonMainServerHealthCheckStatusDetail.getMainServerStatusDetails()) {
                    Map detailsMap;
                    // Keyed by server name, so two servers with the same name leave only the later
                    // one's entry.
                    mainServerRuntimeServersMap.put(mainServerStatusDetail.getName(),(detailsMap=new HashMap()));
                    detailsMap.put("activeThreads",mainServerStatusDetail.getActiveThreads());
                    detailsMap.put("maxThreads",mainServerStatusDetail.getMaxThreads());
                    // May be null when no MisaRiaCommonEntryPointType matched the server's entry
                    // point name.
                    detailsMap.put("entryPointType",mainServerStatusDetail.getMisaRiaCommonEntryPointType());
                }
            }

            Map mainServerRuntimeMemoryMap;
            mainServerRuntimeMap.put("memory",(mainServerRuntimeMemoryMap=new HashMap()));
            // These come from Runtime in getMainServerInformation; if that helper failed earlier,
            // they hold whatever defaults the detail class has.
            mainServerRuntimeMemoryMap.put("jvmMaxMemory",misaRiaCommonMainServerHealthCheckStatusDetail.getJvmMaxMemory());
            mainServerRuntimeMemoryMap.put("jvmTotalMemory",misaRiaCommonMainServerHealthCheckStatusDetail.getJvmTotalMemory());
            mainServerRuntimeMemoryMap.put("jvmFreeMemory",misaRiaCommonMainServerHealthCheckStatusDetail.getJvmFreeMemory());
            Map mainServerRuntimeCpuMap;
            mainServerRuntimeMap.put("cpu",(mainServerRuntimeCpuMap=new HashMap()));
            mainServerRuntimeCpuMap.put("jvmProcessCpuUtil",misaRiaCommonMainServerHealthCheckStatusDetail.getJvmProcessCpuLoad());
            Map mainServerRuntimeEventLogMap;
            mainServerRuntimeMap.put("eventLog",(mainServerRuntimeEventLogMap=new HashMap()));
            // The event log helper returns an empty TreeMap on failure, so putAll adds nothing
            // instead of failing.
            mainServerRuntimeEventLogMap.putAll((Map) getEventLog());
            Map mainServerRuntimeServiceRepositoryMap;
            mainServerRuntimeMap.put("serviceRepository",(mainServerRuntimeServiceRepositoryMap=new HashMap()));
            // Likewise an empty map when the current repository could not be read or copied.
            mainServerRuntimeServiceRepositoryMap.putAll((Map) getMicroservicesCurrentRepository());
            Map mainServerProductInfoMap;
            mainServerMap.put("PRODUCT_INFO",(mainServerProductInfoMap=new HashMap()));
            // Product information is a fixed set of literals built fresh on each refresh.
            MisaRiaMainServerProductInformation misaRiaMainServerProductInformation = getMisaRiaMainServerProductInformation();
            mainServerProductInfoMap.put("name",misaRiaMainServerProductInformation.getName());
            mainServerProductInfoMap.put("code",misaRiaMainServerProductInformation.getCode());
            mainServerProductInfoMap.put("version",misaRiaMainServerProductInformation.getVersion());
            mainServerProductInfoMap.put("commitNo",misaRiaMainServerProductInformation.getCommitNo());
            Map mainServerConfigurationMap;
            mainServerMap.put("CONFIGURATION",(mainServerConfigurationMap=new HashMap()));
            MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
            MisaRiaMainServerConfiguration misaRiaMainServerConfiguration = misaRiaMainServerContainer.getMisaRiaMainServerConfiguration();
            // The raw source configuration of the main server is copied as is; a null
            // configuration or source map throws here and aborts the refresh.
            mainServerConfigurationMap.putAll(misaRiaMainServerConfiguration.getSourceConfigurationMap());

            Map microservicesMap, microservicesRuntimeMap, microservicesRuntimeServersMap, microservicesRuntimeMemoryMap,
                microservicesRuntimeCpuMap, microservicesRuntimeStateMap, microservicesRuntimeServicesMap,
                microservicesRuntimeServiceRepositoryMap, microservicesRuntimeCurrentPortsMap, microservicesRuntimePidMap,
                microservicesConfigurationMap, microservicesRuntimeServersMicroserviceMap, microservicesRuntimeServersMicroserviceServerHttpMap,
                microservicesRuntimeServersMicroserviceServerJlrmcMap, microservicesRuntimeServersMicroserviceServerQueueMap,
                microservicesRuntimeMemoryMicroserviceMap, microservicesRuntimeCpuMicroserviceMap,
                microservicesRuntimeStateMicroserviceMap, microservicesRuntimeCurrentPortsMicroserviceMap;

            // All per-microservice maps are created empty first and then filled from three
            // different sources: health-check details, the process state map and the list of
            // available names.
            resultMap.put("MICROSERVICES",(microservicesMap=new HashMap()));
            microservicesMap.put("RUNTIME",(microservicesRuntimeMap=new HashMap()));
            microservicesRuntimeMap.put("servers",(microservicesRuntimeServersMap=new HashMap()));
            microservicesRuntimeMap.put("memory",(microservicesRuntimeMemoryMap=new HashMap()));
            microservicesRuntimeMap.put("cpu",(microservicesRuntimeCpuMap=new HashMap()));
            microservicesRuntimeMap.put("state",(microservicesRuntimeStateMap=new HashMap()));
            microservicesRuntimeMap.put("services",(microservicesRuntimeServicesMap=new HashMap()));
            microservicesRuntimeMap.put("serviceRepository",(microservicesRuntimeServiceRepositoryMap=new HashMap()));
            microservicesRuntimeMap.put("currentPorts",(microservicesRuntimeCurrentPortsMap=new HashMap()));
            microservicesRuntimeMap.put("pid",(microservicesRuntimePidMap=new HashMap()));

            microservicesMap.put("CONFIGURATION",(microservicesConfigurationMap=new HashMap()));

            Map techMicroservicesMap, techMicroservicesRuntimeMap, techMicroservicesRuntimeEntryMap;

            // TECH_MICROSERVICES is put now, but its RUNTIME child is added only after the
            // microservice sections are complete.
            resultMap.put("TECH_MICROSERVICES",(techMicroservicesMap=new HashMap()));

            // On failure the helper returns an empty list, so the null check below only matters
            // when the process manager itself returns null.
            List<MisaRiaCommonMicroserviceHealthCheckStatusDetail> misaRiaCommonMicroserviceHealthCheckStatusDetailList =
                    (List<MisaRiaCommonMicroserviceHealthCheckStatusDetail>) getLocalMicroservicesInformation();

            if(misaRiaCommonMicroserviceHealthCheckStatusDetailList != null) {
                for(MisaRiaCommonMicroserviceHealthCheckStatusDetail misaRiaCommonMicroserviceHealthCheckStatusDetail :
                        misaRiaCommonMicroserviceHealthCheckStatusDetailList) {

                    // The servers, memory and cpu maps are keyed by the health-check detail's
                    // name, while the state, ports, pid and configuration maps below are keyed by
                    // the process state map's keys.
                    microservicesRuntimeServersMap.put(misaRiaCommonMicroserviceHealthCheckStatusDetail.getName(),(microservicesRuntimeServersMicroserviceMap=new HashMap()));

                    // Each microservice gets three server sections, HTTP, JLRMC and QUEUE, each
                    // holding the active and maximum thread counts reported in its health-check
                    // detail.
                    microservicesRuntimeServersMicroserviceMap.put("HTTP",(microservicesRuntimeServersMicroserviceServerHttpMap=new HashMap()));

                    microservicesRuntimeServersMicroserviceServerHttpMap.put("servletActiveThreads",misaRiaCommonMicroserviceHealthCheckStatusDetail.getServletActiveThreads());
                    microservicesRuntimeServersMicroserviceServerHttpMap.put("servletMaxThreads",misaRiaCommonMicroserviceHealthCheckStatusDetail.getServletMaxThreads());
                    microservicesRuntimeServersMicroserviceServerHttpMap.put("activeSessions",misaRiaCommonMicroserviceHealthCheckStatusDetail.getActiveSessions());

                    microservicesRuntimeServersMicroserviceMap.put("JLRMC",(microservicesRuntimeServersMicroserviceServerJlrmcMap=new HashMap()));

                    microservicesRuntimeServersMicroserviceServerJlrmcMap.put("jrmcActiveThreads",misaRiaCommonMicroserviceHealthCheckStatusDetail.getJrmcActiveThreads());
                    microservicesRuntimeServersMicroserviceServerJlrmcMap.put("jrmcMaxThreads",misaRiaCommonMicroserviceHealthCheckStatusDetail.getJrmcMaxThreads());

                    microservicesRuntimeServersMicroserviceMap.put("QUEUE",(microservicesRuntimeServersMicroserviceServerQueueMap=new HashMap()));

                    microservicesRuntimeServersMicroserviceServerQueueMap.put("queueActiveThreads",misaRiaCommonMicroserviceHealthCheckStatusDetail.getQueueActiveThreads());
                    microservicesRuntimeServersMicroserviceServerQueueMap.put("queueMaxThreads",misaRiaCommonMicroserviceHealthCheckStatusDetail.getQueueMaxThreads());
                    microservicesRuntimeMemoryMap.put(misaRiaCommonMicroserviceHealthCheckStatusDetail.getName(),(microservicesRuntimeMemoryMicroserviceMap=new HashMap()));
                    microservicesRuntimeMemoryMicroserviceMap.put("jvmMaxMemory", misaRiaCommonMicroserviceHealthCheckStatusDetail.getJvmMaxMemory());
                    microservicesRuntimeMemoryMicroserviceMap.put("jvmTotalMemory",misaRiaCommonMicroserviceHealthCheckStatusDetail.getJvmTotalMemory());
                    microservicesRuntimeMemoryMicroserviceMap.put("jvmFreeMemory",misaRiaCommonMicroserviceHealthCheckStatusDetail.getJvmFreeMemory());
                    microservicesRuntimeCpuMap.put(misaRiaCommonMicroserviceHealthCheckStatusDetail.getName(),(microservicesRuntimeCpuMicroserviceMap=new HashMap()));
                    microservicesRuntimeCpuMicroserviceMap.put("jvmProcessCpuUtil",misaRiaCommonMicroserviceHealthCheckStatusDetail.getJvmProcessCpuLoad());

                }
            }

            // This helper always returns a map, empty on failure, so when it fails the state,
            // ports, pid and configuration sections stay empty.
            Map<String,MisaRiaCommonMicroserviceStateDetail> misaRiaCommonMicroserviceInformationDetailMap =
                    (Map<String,MisaRiaCommonMicroserviceStateDetail>) getMicroservicesStatusMap();

            if(misaRiaCommonMicroserviceInformationDetailMap != null) {

                for(Map.Entry<String,MisaRiaCommonMicroserviceStateDetail> entry : misaRiaCommonMicroserviceInformationDetailMap.entrySet()) {
                    String microserviceName = entry.getKey();
                    MisaRiaCommonMicroserviceStateDetail misaRiaCommonMicroserviceStateDetail = entry.getValue();

                    microservicesRuntimeStateMap.put(microserviceName,(microservicesRuntimeStateMicroserviceMap=new HashMap()));
                    microservicesRuntimeStateMicroserviceMap.put("previousMicroserviceState",misaRiaCommonMicroserviceStateDetail.getPreviousMisaRiaCommonMicroserviceState());
                    microservicesRuntimeStateMicroserviceMap.put("readyToStartAfterDistributionProcess",misaRiaCommonMicroserviceStateDetail.getReadyToStartAfterDistributionProcess());
                    microservicesRuntimeStateMicroserviceMap.put("createdDateTime",misaRiaCommonMicroserviceStateDetail.getCreatedDateTime());
                    microservicesRuntimeStateMicroserviceMap.put("updatedDateTime",misaRiaCommonMicroserviceStateDetail.getUpdatedDateTime());
                    microservicesRuntimeStateMicroserviceMap.put("distributedDateTime",misaRiaCommonMicroserviceStateDetail.getDistributedDateTime());
                    microservicesRuntimeStateMicroserviceMap.put("md5",misaRiaCommonMicroserviceStateDetail.getMd5());
                    microservicesRuntimeStateMicroserviceMap.put("currentProcessState",misaRiaCommonMicroserviceStateDetail.getCurrentMisaRiaProcessState());
                    microservicesRuntimeStateMicroserviceMap.put("microserviceType",misaRiaCommonMicroserviceStateDetail.getMisaRiaCommonMicroserviceType());
                    // Activation is asked from the process manager by name on every refresh rather
                    // than taken from the copied state detail.
                    microservicesRuntimeStateMicroserviceMap.put("isActivated",misaRiaMicroserviceProcessManager.isActivatedMicroservice(microserviceName));

                    // A probe detail carrying only the name is used with contains and indexOf, so
                    // whether a match is found depends on that class's equals; on a match the
                    // probe is replaced by the list element and its two availability flags are
                    // copied.
                    MisaRiaCommonMicroserviceHealthCheckStatusDetail misaRiaCommonMicroserviceHealthCheckStatusDetail =
                            new MisaRiaCommonMicroserviceHealthCheckStatusDetail();
                    misaRiaCommonMicroserviceHealthCheckStatusDetail.setName(microserviceName);

                    // When no health-check entry matches, the available and userAvailableFlag keys
                    // are simply absent from this microservice's state map.
                    if(misaRiaCommonMicroserviceHealthCheckStatusDetailList != null &&
                            misaRiaCommonMicroserviceHealthCheckStatusDetailList.contains(misaRiaCommonMicroserviceHealthCheckStatusDetail)) {
                        int index = misaRiaCommonMicroserviceHealthCheckStatusDetailList.indexOf(misaRiaCommonMicroserviceHealthCheckStatusDetail);
                        misaRiaCommonMicroserviceHealthCheckStatusDetail = misaRiaCommonMicroserviceHealthCheckStatusDetailList.get(index);

                        microservicesRuntimeStateMicroserviceMap.put("available",misaRiaCommonMicroserviceHealthCheckStatusDetail.isAvailable());
                        microservicesRuntimeStateMicroserviceMap.put("userAvailableFlag",misaRiaCommonMicroserviceHealthCheckStatusDetail.isUserAvailableFlag());
                    }

                    microservicesRuntimeCurrentPortsMap.put(microserviceName,(microservicesRuntimeCurrentPortsMicroserviceMap=new HashMap()));
                    // Runtime details are fetched per name and used without a null check, so a
                    // name with no runtime detail aborts the refresh via the outer catch.
                    MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail =
                            misaRiaMicroserviceProcessManager.getMisaRiaOSProcessAsMicroserviceRuntimeDetails(microserviceName);
                    microservicesRuntimeCurrentPortsMicroserviceMap.put("isPrimaryPort",misaRiaOSProcessAsMicroserviceRuntimeDetail.isPrimaryPort());
                    microservicesRuntimeCurrentPortsMicroserviceMap.put("servicePort",misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
                    microservicesRuntimeCurrentPortsMicroserviceMap.put("queuePort",misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
                    microservicesRuntimeCurrentPortsMicroserviceMap.put("transmissionPort",misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
                    microservicesRuntimeCurrentPortsMicroserviceMap.put("jmxPort",misaRiaOSProcessAsMicroserviceRuntimeDetail.getJmxPort());
                    microservicesRuntimePidMap.put(microserviceName,misaRiaOSProcessAsMicroserviceRuntimeDetail.getProcessId());
                    // Configuration is stored per microservice under MICROSERVICES.CONFIGURATION,
                    // beside the RUNTIME branch and not inside it.
                    microservicesConfigurationMap.put(microserviceName,misaRiaMicroserviceProcessManager.getMicroserviceConfigurationAsMap(microserviceName));
                }
            }


            // Empty on a caught failure; the services and serviceRepository sections are keyed by
            // this list, which may name different microservices than the state map.
            List<String> availableMicroservicesNamesList = (List<String>) getAvailableMicroservicesNames();

            if(availableMicroservicesNamesList != null) {
                for(String microserviceName : availableMicroservicesNamesList) {
                    Set<String> microserviceRemotelyServicesNames = getMicroserviceRemotelyServicesNames(microserviceName);
                    // The set of remotely exposed service names is copied into a list before it is
                    // stored.
                    List<String> list = new ArrayList<>(microserviceRemotelyServicesNames);
                    microservicesRuntimeServicesMap.put(microserviceName,list);
                }
            }

            // A second pass over the same names, kept separate from the services loop above, fills
            // the load-balancer repository of each microservice.
            if(availableMicroservicesNamesList != null) {
                for(String microserviceName : availableMicroservicesNamesList) {
                    // Only MisaRiaProcessManagerException becomes an empty map. Other exceptions
                    // from the process manager abort the refresh.
                    Map map = getMicroserviceLoadBalancersServiceRepository(microserviceName);
                    microservicesRuntimeServiceRepositoryMap.put(microserviceName,map);
                }
            }

            // Technical processes get only a RUNTIME branch, keyed by technical process name, with
            // the process id and running flag of each.
            techMicroservicesMap.put("RUNTIME",(techMicroservicesRuntimeMap=new HashMap()));

            Map<String,MisaRiaCommonOSProcessAsTechnicalRuntimeDetail> misaRiaCommonOSProcessAsTechnicalRuntimeDetailMap =
                    (Map<String,MisaRiaCommonOSProcessAsTechnicalRuntimeDetail>) getOSProcessAsTechnicalRuntimeDetailMap();

            if(misaRiaCommonOSProcessAsTechnicalRuntimeDetailMap != null) {
                for(Map.Entry<String,MisaRiaCommonOSProcessAsTechnicalRuntimeDetail> entry : misaRiaCommonOSProcessAsTechnicalRuntimeDetailMap.entrySet()) {
                    String techName = entry.getKey();
                    MisaRiaCommonOSProcessAsTechnicalRuntimeDetail misaRiaCommonOSProcessAsTechnicalRuntimeDetail = entry.getValue();
                    techMicroservicesRuntimeMap.put(techName,(techMicroservicesRuntimeEntryMap=new HashMap()));
                    techMicroservicesRuntimeEntryMap.put("processId",misaRiaCommonOSProcessAsTechnicalRuntimeDetail.getProcessId());
                    techMicroservicesRuntimeEntryMap.put("running",misaRiaCommonOSProcessAsTechnicalRuntimeDetail.getRunning());
                }
            }

            // The object snapshot is published first and the string form is derived from the same
            // tree right after; if the conversion throws, the object map is already new and the
            // catch then publishes the error map.
            this.environmentStateMap = resultMap;
            this.environmentStateMapConvertedToMapOfStrings = MisaRiaRewriteUtil.convertMapOfObjectsToMapOfStrings(resultMap);

        } catch(Throwable th) {
            // Catches Throwable so nothing escapes into the loop manager's thread; while started,
            // the next published snapshot is the ERROR map until a later refresh succeeds.
            handleExceptionAndLogIt(th);
        }
    }

    /**
     * Public helper returning the current event log copied into a TreeMap, so its keys are ordered
     * by their natural string order; on failure the map stays empty or partly copied.
     */
    @SuppressWarnings("unchecked")
    public <T> T getEventLog() {

        Map<String, MisaRiaCommonEventLogEntry> destinationMap = new TreeMap();

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaEventLogManager misaRiaEventLogManager = misaRiaSystemContainer.getMisaRiaEventLogManager();
            Map<String, MisaRiaEventLogEntry> sourceMap = misaRiaEventLogManager.getCurrentLog();
            // The copy converts interface-typed entries into the common entry type used in the
            // snapshot.
            MisaRiaRewriteUtil.copyEventLogMap(sourceMap, destinationMap);
        } catch(Exception e) {
            handleExceptionAndLogIt(e);
        }

        return (T) destinationMap;
    }

    /**
     * Reads three activation flags from the system container with no error handling; it returns a
     * new map each call, which the refresh copies into the state section.
     */
    private Map getMainServerRuntimeStateMap() {
        Map map = new HashMap();

        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();

        map.put("isLocalMicroservicesAvailable",misaRiaSystemContainer.isLocalMicroservicesAvailable());
        map.put("isMainServerDeactivatedForce",misaRiaSystemContainer.isMainServersDeactivatedForce());
        map.put("isActivated",misaRiaSystemContainer.isMainServerActivated());

        return map;
    }

    /**
     * Copies the process manager's state details into common detail objects keyed by microservice
     * name; always returns a map, empty or partly filled after a caught failure.
     */
    @SuppressWarnings("unchecked")
    private <T> T getMicroservicesStatusMap() {
        Map<String,MisaRiaCommonMicroserviceStateDetail> misaRiaCommonProcessStatusMap = new HashMap();

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager = misaRiaSystemContainer.getMisaRiaMicroserviceProcessManager();
            Map<String, MisaRiaMicroserviceStateDetail> misaRiaProcessStatusMap = misaRiaMicroserviceProcessManager.getMisaRiaProcessInformationDetailMap();
            MisaRiaRewriteUtil.copyProcessInformationDetailMap(misaRiaProcessStatusMap, misaRiaCommonProcessStatusMap);
        } catch(Exception e) {
            handleExceptionAndLogIt(e);
        }

        return (T) misaRiaCommonProcessStatusMap;
    }

    /**
     * Returns the process manager's list as is, which may be null, or an empty list after a caught
     * failure.
     */
    @SuppressWarnings("unchecked")
    private <T> T getAvailableMicroservicesNames() {
        List<String> availableMicroservicesNames = null;

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager = misaRiaSystemContainer.getMisaRiaMicroserviceProcessManager();
            availableMicroservicesNames = misaRiaMicroserviceProcessManager.getAvailableMicroservicesNames();
        } catch(Exception e) {
            handleExceptionAndLogIt(e);
            availableMicroservicesNames = Collections.emptyList();
        }

        return (T) availableMicroservicesNames;
    }

    /**
     * Returns the process manager's health-check list as is, which may be null, or an empty list
     * after a caught failure.
     */
    @SuppressWarnings("unchecked")
    private <T> T getLocalMicroservicesInformation() {
        List localMicroservicesInformation = null;

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager = misaRiaSystemContainer.getMisaRiaMicroserviceProcessManager();
            localMicroservicesInformation = misaRiaMicroserviceProcessManager.getLocalMicroservicesInformation();
        } catch(Exception e) {
            handleExceptionAndLogIt(e);
            localMicroservicesInformation = Collections.emptyList();
        }

        return (T) localMicroservicesInformation;
    }

    /**
     * Returns the remote service names of one microservice, or an empty set when the lookup
     * throws; a null from the process manager is passed through to the caller.
     */
    @SuppressWarnings("unchecked")
    private <T> T getMicroserviceRemotelyServicesNames(String microserviceName) {
        Set<String> microserviceRemotelyServicesNames = null;

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager = misaRiaSystemContainer.getMisaRiaMicroserviceProcessManager();
            microserviceRemotelyServicesNames = misaRiaMicroserviceProcessManager.getMicroserviceRemotelyServicesNames(microserviceName);
        } catch(Exception e) {
            handleExceptionAndLogIt(e);
            microserviceRemotelyServicesNames = Collections.emptySet();
        }

        return (T) microserviceRemotelyServicesNames;
    }

    /**
     * Unlike the other helpers this catches only MisaRiaProcessManagerException; the result is the
     * process manager's map, or an empty map after that exception.
     */
    @SuppressWarnings("unchecked")
    private <T> T getMicroserviceLoadBalancersServiceRepository(String microserviceName) {

        Map microserviceLoadBalancersServiceRepository = null;

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager = misaRiaSystemContainer.getMisaRiaMicroserviceProcessManager();
            microserviceLoadBalancersServiceRepository = misaRiaMicroserviceProcessManager.getMicroserviceLoadBalancersServiceRepository(microserviceName);
        } catch(MisaRiaProcessManagerException e) {
            handleExceptionAndLogIt(e);
            // An empty immutable map is stored for this microservice in the snapshot instead of
            // dropping its key.
            microserviceLoadBalancersServiceRepository = Collections.emptyMap();
        }

        return (T) microserviceLoadBalancersServiceRepository;
    }

    /**
     * Copies the process manager's current balancer repository, lists of connection configurations
     * keyed by name, into common configuration objects; empty or partial after a caught failure.
     */
    @SuppressWarnings("unchecked")
    private <T> T getMicroservicesCurrentRepository() {

        Map<String, LinkedList<MisaRiaCommonBalancerConnectionToServerConfiguration>> destinationMap = new HashMap();

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager = misaRiaSystemContainer.getMisaRiaMicroserviceProcessManager();
            Map<String, LinkedList<MisaRiaBalancerConnectionToServerConfiguration>> sourceMap = misaRiaMicroserviceProcessManager.getMicroservicesCurrentRepository();
            MisaRiaRewriteUtil.copyLoadBalancerToServerConnectionDetailMap(sourceMap, destinationMap);
        } catch(Exception e) {
            handleExceptionAndLogIt(e);
        }

        return (T) destinationMap;
    }

    /**
     * Builds a main-server health detail from the container's native servers and this JVM's
     * Runtime figures; a caught failure returns the detail as filled so far, for example with
     * server details set but memory fields left unset.
     */
    private <T> T getMainServerInformation() {

        MisaRiaCommonMainServerHealthCheckStatusDetail misaRiaCommonMainServerHealthCheckStatusDetail =
                new MisaRiaCommonMainServerHealthCheckStatusDetail();

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaNativeServer[] misaRiaServers = misaRiaSystemContainer.getMisaRiaServers();

            if(misaRiaServers != null) {
                List<MainServerStatusDetail> list = new ArrayList();

                for(MisaRiaNativeServer misaRiaServer : misaRiaServers) {
                    // The status detail is an inner class, so each one is created through the
                    // enclosing health-check detail instance.
                    MainServerStatusDetail mainServerStatusDetail = misaRiaCommonMainServerHealthCheckStatusDetail.new
                            MainServerStatusDetail();
                    mainServerStatusDetail.setActiveThreads(misaRiaServer.getActiveThreads());
                    mainServerStatusDetail.setMaxThreads(misaRiaServer.getMaxAvailableThreads());
                    mainServerStatusDetail.setName(misaRiaServer.getName());

                    MisaRiaCommonEntryPointType finalMisaRiaCommonEntryPointType = null;

                    // The entry point type is matched by name against the common enum. The value
                    // stays null when no constant matches or the server has no type (the HTTP,
                    // information and console servers).
                    for(MisaRiaCommonEntryPointType misaRiaCommonEntryPointType : MisaRiaCommonEntryPointType.values()) {
                        if(misaRiaServer.getMisaRiaEntryPointType() != null && misaRiaCommonEntryPointType.getName().equals(misaRiaServer.getMisaRiaEntryPointType().getName())) {
                            finalMisaRiaCommonEntryPointType = misaRiaCommonEntryPointType;
                            break;
                        };
                    }

                    mainServerStatusDetail.setMisaRiaCommonEntryPointType(finalMisaRiaCommonEntryPointType);
                    list.add(mainServerStatusDetail);
                }

                // The array replaces any earlier value on the detail; with an empty server array
                // it is a zero-length array rather than null.
                MainServerStatusDetail[] mainServerStatusDetails = list.toArray(new MainServerStatusDetail[0]);
                misaRiaCommonMainServerHealthCheckStatusDetail.setMainServerStatusDetails(mainServerStatusDetails);
            }

            Runtime runtime = Runtime.getRuntime();
            misaRiaCommonMainServerHealthCheckStatusDetail.setJvmMaxMemory(runtime.maxMemory());
            misaRiaCommonMainServerHealthCheckStatusDetail.setJvmTotalMemory(runtime.totalMemory());
            misaRiaCommonMainServerHealthCheckStatusDetail.setJvmFreeMemory(runtime.freeMemory());
            // Process CPU load comes from the processor helper, separately from the system-wide
            // load read in the refresh.
            misaRiaCommonMainServerHealthCheckStatusDetail.setJvmProcessCpuLoad(MisaRiaProcessorUtil.getProcessCpuLoad());
        } catch(Exception e) {
            handleExceptionAndLogIt(e);
        }

        return (T) misaRiaCommonMainServerHealthCheckStatusDetail;
    }

    @SuppressWarnings("unchecked")
    private <T> T getSystemMemory() {

        Map<String, Long> misaRiaMemoryTypeEnumMap =
                new HashMap();

        try {
            Long freeOsMemory = MisaRiaMemoryUtil.getFreeOSMemory();
            Long totalOsMemory = MisaRiaMemoryUtil.getTotalOSMemory();

            // Keys are the enum's names, so renaming a MisaRiaMemoryType name changes the snapshot
            // keys.
            misaRiaMemoryTypeEnumMap.put(MisaRiaMemoryType.FREE.getName(), freeOsMemory);
            misaRiaMemoryTypeEnumMap.put(MisaRiaMemoryType.TOTAL.getName(), totalOsMemory);
        } catch(MisaRiaMemoryUtilException e) {
            handleExceptionAndLogIt(e);
        }

        return (T) misaRiaMemoryTypeEnumMap;
    }


    @SuppressWarnings("unchecked")
    private <T> T getOSProcessAsTechnicalRuntimeDetailMap() {

        Map<String, MisaRiaCommonOSProcessAsTechnicalRuntimeDetail> resultMap =
                new HashMap();

        try {
            MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
            MisaRiaTechnicalProcessManager misaRiaTechnicalProcessManager = misaRiaSystemContainer.getMisaRiaTechnicalProcessManager();
            Map<String, MisaRiaOSProcessAsTechnicalRuntimeDetail> sourceMap = misaRiaTechnicalProcessManager.getMisaRiaOSProcessAsTechnicalRuntimeDetailMap();
            MisaRiaRewriteUtil.copyOSProcessAsTechnicalRuntimeDetailMap(sourceMap, resultMap);
        } catch(Exception e) {
            handleExceptionAndLogIt(e);
        }

        return (T) resultMap;
    }

    /**
     * Returns a new product information object filled with fixed literals on each call; nothing
     * here reads build or runtime data.
     */
    private <T> T getMisaRiaMainServerProductInformation() {

        MisaRiaMainServerProductInformation misaRiaMainServerProductInformation = new MisaRiaMainServerProductInformation();
        misaRiaMainServerProductInformation.setName("MisaRia Platform Enterprise Edition");
        misaRiaMainServerProductInformation.setCode("CYPRUS");
        misaRiaMainServerProductInformation.setVersion("1.5.0.3-ee");
        misaRiaMainServerProductInformation.setCommitNo("5ce33829");

        return (T) misaRiaMainServerProductInformation;
    }

    @SuppressWarnings("unchecked")
    private void handleExceptionAndLogIt(Throwable th) {

        if(!this.isStarted) {
            return;
        }

        // The throwable is logged only when the logger is in DEBUG mode; in other modes the ERROR
        // snapshot is the only trace.
        if(this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            this.misaRiaLogger.log(1,LogMode.WARN,"an error occurred during getting information caused by:",th);
        }

        try {
            // Both published maps are replaced with a one-entry map holding the throwable's text
            // under ERROR, so a failing helper hides the previous snapshot until a later refresh
            // publishes a full one.
            Map resultMap = new HashMap();
            resultMap.put("ERROR",MisaRiaUtil.getStringFromThrowable(th));
            this.environmentStateMap = resultMap;
            this.environmentStateMapConvertedToMapOfStrings = MisaRiaRewriteUtil.convertMapOfObjectsToMapOfStrings(resultMap);
        } catch(Exception e) {
            // If building the error map fails, the original throwable is logged regardless of log
            // mode; by then the object map may already hold the ERROR map while the string map
            // still holds the previous snapshot.
            this.misaRiaLogger.log(12,LogMode.WARN,"an error occurred during getting information caused by:",th);
        }
    }
}
