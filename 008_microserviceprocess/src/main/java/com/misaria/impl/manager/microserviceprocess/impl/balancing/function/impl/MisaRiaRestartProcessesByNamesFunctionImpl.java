/*
 * Restarts the named microservices one at a time by starting a replacement JVM process on the
 * other port set, primary or secondary, from the one the running process uses. The replacement is
 * registered with the load balancer, and the old process is then deregistered, sent a stop command
 * and destroyed. The shared configuration map and runtime process map, inherited from the base
 * function, are read and updated while the health-check and process-manipulation locks are held.
 * The caller gets a summary with one status entry per requested name, or an empty summary when
 * another thread holds the manipulation lock.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.helper.process.exception.MisaRiaCommandExecutingException;
import com.misaria.impl.manager.microserviceprocess.helper.process.exception.MisaRiaProcessHelperException;
import com.misaria.impl.manager.microserviceprocess.helper.process.output.MisaRiaProcessHelperOutput;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.base.MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.summary.MisaRiaSummaryForPrintingUtil;
import com.misaria.impl.util.summary.exception.MisaRiaSummaryUtilException;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockType;
import com.misaria.interfaces.manager.lock.type.MisaRiaLockedOperationType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A balancing manager function whose only entry point is doFunction. All of its state comes from
 * the inherited members filled in by the constructor, so one instance works on the same process
 * map across calls.
 */
public class MisaRiaRestartProcessesByNamesFunctionImpl extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {

    /**
     * Passes every collaborator straight to the base class. The maps given here are the same ones
     * that doFunction later reads and changes, so changes made by a restart are seen by anyone
     * else holding these map references.
     */
    public MisaRiaRestartProcessesByNamesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod) {
        super(jvmProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    }

    @Override
    public <T> T doFunction(Object[] args) {
        PrintStream printStream = (PrintStream) args[0];
        String[] names = (String[]) args[1];
        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnMicroserviceSummary();
        // Both flags start as FALSE, so if lockIfPossible throws before a lock is taken, the
        // finally block does not unlock something this call never held.
        Boolean isLocked = Boolean.FALSE;
        Boolean isHealthCheckLocked = Boolean.FALSE;
        try {
            // The health-check lock is taken first. Only the process-manipulation lock below
            // decides whether the restart runs. The finally block unlocks the health-check lock
            // only if this call acquired it.
            isHealthCheckLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK, MisaRiaLockedOperationType.RESTART, printStream);
            // If the manipulation lock is busy, no process is touched and the caller gets an empty
            // summary with a reason instead of a per-name list.
            isLocked = misaRiaLockManager.lockIfPossible(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION, MisaRiaLockedOperationType.RESTART, printStream);
            if (!isLocked) {
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("operation is executing by another thread");
                return (T) misaRiaOperationOnProcessSummary;
            }
            // The detail list is attached to the summary before the loop and filled in place. The
            // returned summary therefore has one entry per input name in input order, even for
            // names that fail the checks below.
            List<MisaRiaOperationOnMicroserviceStatusDetail> returnMisaRiaOperationOnProcessStatusDetailList = new ArrayList<>();
            misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(returnMisaRiaOperationOnProcessStatusDetailList);
            printStream.println("restart processes by names...");
            // A null or empty name array still returns a non-empty summary, holding an empty
            // detail list, and nothing is restarted.
            if (names != null && names.length > 0) {
                // Duplicate names are handled one after another. The second pass finds the
                // processMap entry written by the first pass, so that microservice is restarted
                // again and flips back to its original port set.
                for (String processName : names) {
                    MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();
                    misaRiaOperationOnProcessStatusDetail.setName(processName);
                    returnMisaRiaOperationOnProcessStatusDetailList.add(misaRiaOperationOnProcessStatusDetail);
                    printStream.println("try restart microservice:" + processName);
                    // Names with no configuration entry skip to the failure branch at the end of
                    // the loop without looking at processMap.
                    if (jvmProcessConfigurationMap.get(processName) != null) {
                        MisaRiaOSProcessAsMicroserviceRuntimeDetail oldMisaRiaOSProcessAsMicroserviceRuntimeDetail = processMap.get(processName);
                        // A configured microservice that has no running process is reported as
                        // failed rather than started, because this function only replaces running
                        // processes.
                        if (oldMisaRiaOSProcessAsMicroserviceRuntimeDetail == null) {
                            misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                            misaRiaOperationOnProcessStatusDetail.setErrorMessage("microservice:" + processName + " is not running, no restart process this microservice will be executed");
                            continue;
                        }
                        MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(processName);
                        // When the configuration forbids starting, the old process is left running
                        // and registered and only a failure entry is recorded.
                        if (!misaRiaJVMProcessConfiguration.getCanBeStarted()) {
                            misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                            misaRiaOperationOnProcessStatusDetail.setErrorMessage("running microservice:" + processName + " has set 'canBeStarted' flag on false that means is something wrong with microservice configuration");
                        } else {
                            if (misaRiaJVMProcessConfiguration.isArchiveOnStart()) {
                                printStream.println("isArchive flag is set to true try archiving microservice:" + processName);
                                // A failure while archiving is printed and then ignored, so the
                                // restart continues without an archive.
                                try {
                                    MisaRiaFileUtil.archiveMicroservice(processName);
                                } catch (MisaRiaFileUtilException e) {
                                    e.printStackTrace(printStream);
                                    printStream.println("could not archive microservice:" + processName + " it does not stopped starting procedure");
                                }
                            } else {
                                printStream.println("isArchive flag is set to false");
                            }
                            printStream.println("running microservice:" + processName + " current settings:");
                            String processSummary = null;
                            try {
                                // Prints the old process's details for the operator. Like the
                                // other summary prints below, a formatting failure is only printed
                                // and never stops the restart.
                                processSummary = MisaRiaSummaryForPrintingUtil.getMicroserviceProcessDetailsAsPrintCell(oldMisaRiaOSProcessAsMicroserviceRuntimeDetail, misaRiaJVMProcessConfiguration.getMisaRiaProcessType(), processName);
                                printStream.println(processSummary);
                            } catch (MisaRiaSummaryUtilException e) {
                                printStream.println("an error occurred during restarting process:" + processName + " it does not stop 'restart' procedure - error caused by:");
                                e.printStackTrace(printStream);
                            }
                            int servicePort;
                            int queuePort;
                            int transmissionPort;
                            int jmxPort;
                            String javaOpts = "";
                            int oldServicePort;
                            int oldQueuePort;
                            int oldTransmissionPort;
                            int oldJmxPort;
                            boolean isPrimaryPort = false;
                            // Chooses the ports for the new process by alternating port sets. For
                            // example, with primary port 8080 and secondary port 8081, an old
                            // process running on secondary 8081 gets a replacement on 8080 with
                            // isPrimaryPort true, and 8081 is recorded as the old port. The "old"
                            // ports come from the configuration's other port set, not from the old
                            // runtime detail.
                            if (!oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.isPrimaryPort()) {
                                servicePort = misaRiaJVMProcessConfiguration.getPrimaryPort();
                                queuePort = misaRiaJVMProcessConfiguration.getPrimaryQueuePort();
                                transmissionPort = misaRiaJVMProcessConfiguration.getPrimaryTransmissionPort();
                                jmxPort = misaRiaJVMProcessConfiguration.getPrimaryJmxPort();
                                javaOpts = misaRiaJVMProcessConfiguration.getPrimaryJvmOptions();
                                oldServicePort = misaRiaJVMProcessConfiguration.getSecondaryPort();
                                oldQueuePort = misaRiaJVMProcessConfiguration.getSecondaryQueuePort();
                                oldTransmissionPort = misaRiaJVMProcessConfiguration.getSecondaryTransmissionPort();
                                oldJmxPort = misaRiaJVMProcessConfiguration.getSecondaryJmxPort();
                                isPrimaryPort = true;
                            } else {
                                servicePort = misaRiaJVMProcessConfiguration.getSecondaryPort();
                                queuePort = misaRiaJVMProcessConfiguration.getSecondaryQueuePort();
                                transmissionPort = misaRiaJVMProcessConfiguration.getSecondaryTransmissionPort();
                                jmxPort = misaRiaJVMProcessConfiguration.getSecondaryJmxPort();
                                javaOpts = misaRiaJVMProcessConfiguration.getSecondaryJvmOptions();
                                oldServicePort = misaRiaJVMProcessConfiguration.getPrimaryPort();
                                oldQueuePort = misaRiaJVMProcessConfiguration.getPrimaryQueuePort();
                                oldTransmissionPort = misaRiaJVMProcessConfiguration.getPrimaryTransmissionPort();
                                oldJmxPort = misaRiaJVMProcessConfiguration.getPrimaryJmxPort();
                            }
                            MisaRiaProcessHelperOutput newMisaRiaProcessHelperOutput = null;
                            try {
                                // Launches the replacement process with the chosen ports, JVM
                                // options, memory limit and JMX settings. Success is recorded at
                                // once, so later problems while stopping or destroying the old
                                // process do not change this entry. On failure the entry gets the
                                // stack trace as a string, and the loop moves on with the old
                                // process still running, registered and unchanged in processMap.
                                newMisaRiaProcessHelperOutput = misaRiaProcessInitManagerHelper.initOSProcessAsMicroserviceAndDoOtherSequenceOperation(processName, misaRiaJVMProcessConfiguration.getMisaRiaProcessType(), misaRiaJVMProcessConfiguration.getJavaExecutablePath(), misaRiaJVMProcessConfiguration.getAdditionalClassPath(), servicePort, queuePort, transmissionPort, misaRiaJVMProcessConfiguration.getStartLogMode(), misaRiaJVMProcessConfiguration.getLocalServerName(), misaRiaJVMProcessConfiguration.getWaitForProcessInitResponseTimeInMillis(), misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis(), misaRiaJVMProcessConfiguration.getConnectionSocketTimeoutInMillis(), javaOpts, misaRiaJVMProcessConfiguration.isSetAllFilesToJVMAppClassLoader(), misaRiaJVMProcessConfiguration.getTempRunningClassPath(), misaRiaJVMProcessConfiguration.getMisaRiaMemoryOverFlowBehaviourSettings().getXmxInBytes(), misaRiaJVMProcessConfiguration.getJmxEnabled(), misaRiaJVMProcessConfiguration.getJmxOptions(), jmxPort, printStream);
                                misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.TRUE);
                            } catch (MisaRiaProcessHelperException jpmhe) {
                                misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                                misaRiaOperationOnProcessStatusDetail.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(jpmhe));
                                continue;
                            }
                            // Builds the runtime record for the new process. It keeps both its own
                            // ports and the old ones, and availableOldPorts is true, so both port
                            // sets count as exposed until the servlet switch below clears them.
                            // The destroy wait is filled from the configured start-response time.
                            MisaRiaOSProcessAsMicroserviceRuntimeDetail newMisaRiaOSProcessAsMicroserviceRuntimeDetail = new MisaRiaOSProcessAsMicroserviceRuntimeDetail();
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setIsPrimaryPort(isPrimaryPort);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setProcess(newMisaRiaProcessHelperOutput.getProcess());
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setProcessId(newMisaRiaProcessHelperOutput.getProcessId());
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setServicePort(servicePort);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setQueuePort(queuePort);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setTransmissionPort(transmissionPort);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setJmxPort(jmxPort);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setLocalServerName(misaRiaJVMProcessConfiguration.getLocalServerName());
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessStartResponseTime(misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis());
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessDestroyResponseTime(misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis());
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setOldServicePort(oldServicePort);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setOldQueuePort(oldQueuePort);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setOldTransmissionPort(oldTransmissionPort);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setOldJmxPort(oldJmxPort);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setAvailableOldPorts(true);
                            newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setMemoryNeededInBytes(misaRiaJVMProcessConfiguration.getMisaRiaMemoryOverFlowBehaviourSettings().getXmxInBytes());
                            // The map now points at the new process before the old one is stopped.
                            // From here on the old process's record lives only in the local
                            // variable, which the stop and destroy steps below depend on.
                            processMap.put(processName, newMisaRiaOSProcessAsMicroserviceRuntimeDetail);
                            printStream.println("microservice: " + processName + " restarted correctly, current setting:");
                            try {
                                processSummary = MisaRiaSummaryForPrintingUtil.getMicroserviceProcessDetailsAsPrintCell(newMisaRiaOSProcessAsMicroserviceRuntimeDetail, misaRiaJVMProcessConfiguration.getMisaRiaProcessType(), processName);
                                printStream.println(processSummary);
                            } catch (MisaRiaSummaryUtilException e) {
                                printStream.println("an error occurred during restarting process:" + processName + " it does not stop 'restart' procedure - error caused by:");
                                e.printStackTrace(printStream);
                            }
                            // Connection settings for the new process on localhost. The service
                            // port goes into the jlrmc port, and the socket options are copied
                            // from the microservice configuration.
                            MisaRiaBalancerConnectionToServerConfiguration misaRiaBalancerConnectionToServerConfiguration = new MisaRiaBalancerConnectionToServerConfiguration();
                            misaRiaBalancerConnectionToServerConfiguration.setJlrmcPort(newMisaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
                            misaRiaBalancerConnectionToServerConfiguration.setQueuePort(newMisaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
                            misaRiaBalancerConnectionToServerConfiguration.setTransmissionPort(newMisaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
                            misaRiaBalancerConnectionToServerConfiguration.setAddress("localhost");
                            misaRiaBalancerConnectionToServerConfiguration.setCheckAvailableScript(misaRiaJVMProcessConfiguration.getCheckAvailableScript());
                            misaRiaBalancerConnectionToServerConfiguration.setConnectionTimeoutInMilliseconds(misaRiaJVMProcessConfiguration.getConnectionSocketTimeoutInMillis());
                            misaRiaBalancerConnectionToServerConfiguration.setKeepAlive(misaRiaJVMProcessConfiguration.isKeepAlive());
                            misaRiaBalancerConnectionToServerConfiguration.setOOBInline(misaRiaJVMProcessConfiguration.isOOBInline());
                            misaRiaBalancerConnectionToServerConfiguration.setReuseAddress(misaRiaJVMProcessConfiguration.isReuseAddress());
                            misaRiaBalancerConnectionToServerConfiguration.setReadTimeoutInMilliseconds(misaRiaJVMProcessConfiguration.getReadTimeoutInMillis());
                            misaRiaBalancerConnectionToServerConfiguration.setReceiveBufferSize(misaRiaJVMProcessConfiguration.getReceiveBufferSize());
                            misaRiaBalancerConnectionToServerConfiguration.setSendBufferSize(misaRiaJVMProcessConfiguration.getSendBufferSize());
                            misaRiaBalancerConnectionToServerConfiguration.setSoLinger(misaRiaJVMProcessConfiguration.getSoLinger());
                            misaRiaBalancerConnectionToServerConfiguration.setTcpNoDelay(misaRiaJVMProcessConfiguration.isTcpNoDelay());
                            misaRiaBalancerConnectionToServerConfiguration.setTrafficClass(misaRiaJVMProcessConfiguration.getTrafficClass());
                            printStream.println("adding or replacing microservice configuration to load balancer:" + misaRiaBalancerConnectionToServerConfiguration);
                            // The new instance is added to the balancer before the old one is
                            // removed at the removal step below, so for the whole switch there is
                            // at least one registered instance to route to.
                            misaRiaBaseLoadBalancer.addOrReplaceConfigurationWithAddingToServiceRepository(processName, misaRiaBalancerConnectionToServerConfiguration);
                            MisaRiaMicroserviceType misaRiaProcessType = misaRiaJVMProcessConfiguration.getMisaRiaProcessType();
                            // servlet microservices are switched in two waits: first with both ports exposed, then only the new one
                            if (misaRiaProcessType.equals(MisaRiaMicroserviceType.SERVLET)) {
                                // Each wait is half of six health-check periods. For example, a
                                // period of 10000 gives a final time of 60000 and two waits of
                                // 30000 milliseconds each. The product is int arithmetic, so
                                // periods above Integer.MAX_VALUE / 6 wrap around.
                                int finalSwitchedTime = externalHealthCheckPeriod * 6;
                                int partTime = finalSwitchedTime / 2;
                                printStream.println("process:" + processName + " is servlet type, externalHealthCheckPeriod from configuration is:" + externalHealthCheckPeriod + " final switched time is:" + finalSwitchedTime + " and part switched time is:" + partTime);
                                MisaRiaThreadWaiterManager misaRiaThreadWaiterManager = MisaRiaThreadWaiterManager.getInstance();
                                printStream.println("process:" + processName + " first wait part time is executed when both service ports(" + servicePort + "," + oldServicePort + ") are available for health checking systems for:" + partTime + " milliseconds");
                                // The calling thread blocks here while still holding the
                                // manipulation lock, so other operations that try that lock during
                                // the waits get the "another thread" result.
                                misaRiaThreadWaiterManager.waitThisThread(partTime);
                                // These setters change the same object that was put into
                                // processMap, so anyone reading the map sees from this point that
                                // the old ports are no longer exposed.
                                newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setOldServicePort(0);
                                newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setOldQueuePort(0);
                                newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setOldTransmissionPort(0);
                                newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setOldJmxPort(0);
                                newMisaRiaOSProcessAsMicroserviceRuntimeDetail.setAvailableOldPorts(false);
                                printStream.println("process:" + processName + " second  wait part time is executed when only one service port (" + servicePort + ") is available for health checking systems for:" + partTime + " milliseconds and old process on service port:" + oldServicePort + " is still active for old requests");
                                misaRiaThreadWaiterManager.waitThisThread(partTime);
                            }
                            // Reuses the variable to hold the old process's transmission port,
                            // because the stop command must reach the old process. The new
                            // process's port has already been stored in its record and in the
                            // balancer configuration.
                            transmissionPort = oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort();
                            printStream.println("now try stop old microservice:" + processName + " with settings:");

                            try {
                                processSummary = MisaRiaSummaryForPrintingUtil.getMicroserviceProcessDetailsAsPrintCell(oldMisaRiaOSProcessAsMicroserviceRuntimeDetail, misaRiaJVMProcessConfiguration.getMisaRiaProcessType(), processName);
                                printStream.println(processSummary);
                            } catch (MisaRiaSummaryUtilException e) {
                                printStream.println("an error occurred during restarting process:" + processName + " it does not stop 'restart' procedure - error caused by:");
                                e.printStackTrace(printStream);
                            }
                            // A zero destroy wait on the old record is replaced with 70000
                            // milliseconds before that value is passed to the stop sequence.
                            if (oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getWaitForProcessDestroyResponseTime() == 0L) {
                                oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.setWaitForProcessDestroyResponseTime(70000L);
                            }
                            // Only the ports and address are set here, matching the fields used to
                            // deregister the old instance rather than a full connection
                            // configuration.
                            MisaRiaBalancerConnectionToServerConfiguration oldMisaRiaMicroserviceConnectionDetails = new MisaRiaBalancerConnectionToServerConfiguration();
                            oldMisaRiaMicroserviceConnectionDetails.setJlrmcPort(oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
                            oldMisaRiaMicroserviceConnectionDetails.setQueuePort(oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
                            oldMisaRiaMicroserviceConnectionDetails.setTransmissionPort(oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
                            oldMisaRiaMicroserviceConnectionDetails.setAddress("localhost");
                            printStream.println("removing old microservice available from balancer:" + oldMisaRiaMicroserviceConnectionDetails);
                            // The old instance is removed from the balancer before it is told to
                            // stop, so new requests are no longer routed to it while it shuts
                            // down.
                            misaRiaBaseLoadBalancer.removeFromServiceRepository(processName, oldMisaRiaMicroserviceConnectionDetails);
                            try {
                                // A failed stop command is printed, and the code still goes on to
                                // destroy the old process below, so the old OS process is cleaned
                                // up either way.
                                misaRiaProcessInitManagerHelper.stopMicroserviceSequence(processName, transmissionPort, oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getLocalServerName(), oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getWaitForProcessDestroyResponseTime(), 10000, oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getMemoryNeededInBytes(), printStream);
                            } catch (MisaRiaCommandExecutingException e) {
                                printStream.println("an unexpected error occurred during sending stop command to old microservice:" + processName + " linked to old process id:" + oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getProcessId() + " and will be destroy, error reason is:");
                                e.printStackTrace(printStream);
                            }
                            Process oldProcess = oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getProcess();
                            String oldProcessId = oldMisaRiaOSProcessAsMicroserviceRuntimeDetail.getProcessId();
                            printStream.println("old microservice:" + processName + " correctly received stop (default:safely) command");
                            try {
                                // Destroys the old OS process and deletes its temporary files,
                                // passing this function as a collaborator. A failure here is
                                // printed and logged at level 15 as an error, but the status entry
                                // already says the restart succeeded.
                                misaRiaProcessInitManagerHelper.destroyProcessOnRestartWithDeletingTempFiles(processName, oldProcessId, oldProcess, printStream, 5000, this);
                            } catch (MisaRiaProcessHelperException e) {
                                printStream.println("an error occurred during destroying process:" + processName + " linked with process id:" + oldProcessId + ", error reason is:" + MisaRiaUtil.getHighestMessageFromThrowable(e));
                                misaRiaLogger.log(15, LogMode.ERROR, "an error occurred during destroying old microservice process:" + processName + " caused by:", e);
                            }
                        }
                    } else {
                        // Reached when the name has no configuration entry. Any running process
                        // under that name is left alone.
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
                        misaRiaOperationOnProcessStatusDetail.setErrorMessage("running microservice:" + processName + " is not defined (redefined) in current configuration file, no restart process this microservice will be executed");
                    }
                }
            }
            // Returned while the locks are still held. The finally block releases them after the
            // return value has been computed.
            return (T) misaRiaOperationOnProcessSummary;
        } finally {
            // The manipulation lock is released only when this call took it, which after the early
            // return is never the case.
            if (isLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_OS_PROCESS_MANIPULATION, printStream);
            }
            // Runs on every exit path, including the early return and any exception thrown during
            // a restart, but only if this call acquired the health-check lock.
            if (isHealthCheckLocked) {
                misaRiaLockManager.unlock(MisaRiaLockType.MICROSERVICE_HEALTH_CHECK, printStream);
            }
        }
    }
}
