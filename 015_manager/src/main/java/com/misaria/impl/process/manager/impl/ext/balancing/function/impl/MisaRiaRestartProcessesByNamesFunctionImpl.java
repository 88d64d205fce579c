/*
 * Restarts each named microservice by starting a fresh JVM process on the port set the current
 * instance is not using, registering it with the load balancer, optionally waiting a configured
 * delay, then removing the old instance from the balancer, sending it a stop command and killing
 * its process. The inherited configuration map decides whether a name may be restarted, and the
 * inherited process map supplies the running instance; the new instance replaces it in that
 * process map. Every requested name gets one status entry in the returned summary, whether the
 * restart succeeded, was skipped or failed to start. Temporary directories are cleared afterwards
 * for names that reach the end of the loop body.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.helper.exception.MisaRiaCommandExecutingException;
import com.misaria.impl.process.manager.helper.exception.MisaRiaProcessManagerHelperException;
import com.misaria.impl.process.manager.helper.result.MisaRiaMultiProcessManagerHelperOutput;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base.MisaRiaAbstractBaseFunctionImpl;
import com.misaria.impl.process.manager.util.MisaRiaProcessManagerUtil;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.thread.MisaRiaThreadActivityManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerToServerConnectionDetails;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.manager.multiprocess.status.operation.process.details.MisaRiaOperationOnProcessStatusDetails;
import com.misaria.interfaces.manager.multiprocess.status.operation.process.summary.MisaRiaOperationOnProcessSummary;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Restart operation run through the generic doFunction entry point; all state it reads and changes
 * lives in the base class fields passed to the constructor.
 */
public class MisaRiaRestartProcessesByNamesFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {

    /**
     * The maps, balancer and helper are handed to the base class, so this function works on the
     * same configuration and running-process maps as the other functions built with them.
     */
    public MisaRiaRestartProcessesByNamesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap, MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer, MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode) {
        super(jvmProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    /**
     * do function on multi processes to restart by passed names
     *
     * @param args of required operation on processes in required order
     * @param <T>  return type of function
     * @return result of operation as MisaRiaOperationOnProcessSummary instance
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T doFunction(Object[] args) {
        // 1. restart microservices

        PrintStream printStream = (PrintStream) args[0]; // specifying print stream
        // The arguments are positional: index 0 must be a PrintStream for progress output and
        // index 1 a String array of names. A different type throws ClassCastException, and fewer
        // than two elements throws ArrayIndexOutOfBoundsException, before any process is touched.
        String[] names = (String[]) args[1]; // specifying names to restart
        // The summary holds the list created on the next line by reference, so status entries
        // added later in the loop show up in the returned summary without being set again.
        MisaRiaOperationOnProcessSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnProcessSummary();
        List<MisaRiaOperationOnProcessStatusDetails> returnMisaRiaOperationOnProcessStatusDetailsList = new ArrayList<MisaRiaOperationOnProcessStatusDetails>();
        misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(returnMisaRiaOperationOnProcessStatusDetailsList);
        // Local to this call; it collects the old runtime details of each instance once its stop
        // stage has run.
        Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> stoppedProcessMap = new HashMap<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails>(); // stopped processes map

        printStream.println("restart processes by names...");
        // A null or empty names array still prints the header line and returns a summary with an
        // empty status list.
        if (names != null && names.length > 0) {

            for (String name :
                    names) {
                // The status entry is added to the result list before the outcome is known and is
                // filled in by whichever branch runs. A duplicated name gets its own entry and is
                // restarted again, and the second pass finds the instance started by the first.
                MisaRiaOperationOnProcessStatusDetails misaRiaOperationOnProcessStatusDetails = new MisaRiaOperationOnProcessStatusDetails();
                misaRiaOperationOnProcessStatusDetails.setName(name);
                returnMisaRiaOperationOnProcessStatusDetailsList.add(misaRiaOperationOnProcessStatusDetails);
                printStream.println("try restart microservice:" + name);
                // The name must be in the configuration map. It must also be in processMap;
                // a name with no running process entry is marked failed and skipped.
                if (this.jvmProcessConfigurationMap.get(name) != null) {
                    // Only the old details are read here; the entry is replaced after the new
                    // process starts, and this variable keeps the old instance reachable for the
                    // stop stage.
                    MisaRiaOSProcessAsMicroserviceRuntimeDetails oldMisaRiaOSProcessAsMicroserviceRuntimeDetails = this.processMap.get(name);
                    if (oldMisaRiaOSProcessAsMicroserviceRuntimeDetails == null) {
                        misaRiaOperationOnProcessStatusDetails.setExecutedCorrectly(false);
                        misaRiaOperationOnProcessStatusDetails.setErrorMessage("microservice:" + name + " is not running, no restart process this microservice will be executed");
                        printStream.println("microservice:" + name + " is not running, no restart process this microservice will be executed");
                        // continue read next microservice
                        continue;
                    }
                    MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(name);
                    // A failed archive is only printed and does not stop the restart.
                    if (misaRiaJVMProcessConfiguration.isArchiveOnStart()) {
                        printStream.println("isArchive flag is set to true try archiving microservice:" + name);

                        try {
                            MisaRiaFileUtil.archiveMicroservice(name);
                        } catch (MisaRiaFileUtilException ejLupinFileUtilException) {
                            ejLupinFileUtilException.printStackTrace(printStream);
                            printStream.println("could not archive microservice:" + name + " it does not stopped starting procedure");
                        }
                    } else {
                        printStream.println("isArchive flag is set to false");
                    }

                    MisaRiaProcessManagerUtil.printMicroserviceInformation("running microservice:" + name + " current settings:", oldMisaRiaOSProcessAsMicroserviceRuntimeDetails, misaRiaJVMProcessConfiguration.getMicroserviceType(),
                            printStream);
                    // 1.1.1.1 primary or secondary microservice version job
                    int servicePort;
                    int queuePort;
                    int transmissionPort;
                    String javaOpts = "";
                    boolean isPrimaryPort = false;
                    // The new instance takes the opposite port set from the running one, so both
                    // can run side by side during the switch. Example: if the old instance runs on
                    // the primary ports, the new one gets the secondary service, queue and
                    // transmission ports and the secondary JVM options, and is recorded with
                    // isPrimaryPort false.
                    if (!oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.isPrimaryPort()) {
                        // new primary port needed
                        servicePort = misaRiaJVMProcessConfiguration.getPrimaryPort();
                        queuePort = misaRiaJVMProcessConfiguration.getPrimaryQueuePort();
                        transmissionPort = misaRiaJVMProcessConfiguration.getPrimaryTransmissionPort();
                        javaOpts = misaRiaJVMProcessConfiguration.getPrimaryJvmOptions();
                        isPrimaryPort = true;

                    } else {
                        // new secondary port needed
                        servicePort = misaRiaJVMProcessConfiguration.getSecondaryPort();
                        queuePort = misaRiaJVMProcessConfiguration.getSecondaryQueuePort();
                        transmissionPort = misaRiaJVMProcessConfiguration.getSecondaryTransmissionPort();
                        javaOpts = misaRiaJVMProcessConfiguration.getSecondaryJvmOptions();
                        isPrimaryPort = false;

                    }

                    // start new microservice
                    MisaRiaMultiProcessManagerHelperOutput newMisaRiaMultiProcessManagerHelperOutput = null;
                    try {
                        final String _jvmOpts = javaOpts;
                        final int _servicePort = servicePort;
                        final int _transmissionPort = transmissionPort;
                        final int _queuePort = queuePort;
                        // Starting the new process is the only step whose failure aborts this
                        // name. On MisaRiaProcessManagerHelperException the old instance stays in
                        // the process map and in the balancer untouched, and the continue also
                        // skips the temp-directory cleanup at the end of the loop.
                        newMisaRiaMultiProcessManagerHelperOutput = misaRiaProcessInitManagerHelper.initOSProcessAsMicroserviceAndDoOtherSequenceOperation(name,
                                misaRiaJVMProcessConfiguration.getMisaRiaMicroserviceConfigurationFileType(),
                                misaRiaJVMProcessConfiguration.getJavaBinPath(),
                                misaRiaJVMProcessConfiguration.getStartProcessCommand(),
                                _servicePort,
                                _queuePort,
                                _transmissionPort,
                                misaRiaJVMProcessConfiguration.getStartLogMode(),
                                misaRiaJVMProcessConfiguration.getLocalServerName(),
                                misaRiaJVMProcessConfiguration.getWaitForProcessInitResponseTimeInMillis(),
                                misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis(),
                                misaRiaJVMProcessConfiguration.getConnectionSocketTimeoutInMillis(),
                                _jvmOpts,
                                misaRiaJVMProcessConfiguration.isSetAllFilesToJVMAppClassLoader(),
                                misaRiaJVMProcessConfiguration.getConfigurationClassFileName(), printStream
                        );
                        // Success is recorded as soon as the new process has started; failures in
                        // the later stop stage of the old instance are printed but do not change
                        // this flag.
                        misaRiaOperationOnProcessStatusDetails.setExecutedCorrectly(true);
                    } catch (MisaRiaProcessManagerHelperException jpmhe) {
                        misaRiaOperationOnProcessStatusDetails.setExecutedCorrectly(false);
                        misaRiaOperationOnProcessStatusDetails.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(jpmhe));
                        printStream.println("microservice:" + name + " not started correctly, caused by:");
                        jpmhe.printStackTrace(printStream);
                        // continue read next microservice
                        continue;
                    }

                    // add microservice details to microservice process manager repository
                    MisaRiaOSProcessAsMicroserviceRuntimeDetails newMisaRiaOSProcessAsMicroserviceRuntimeDetails = new MisaRiaOSProcessAsMicroserviceRuntimeDetails();
                    newMisaRiaOSProcessAsMicroserviceRuntimeDetails.setIsPrimaryPort(isPrimaryPort);
                    newMisaRiaOSProcessAsMicroserviceRuntimeDetails.setProcess(newMisaRiaMultiProcessManagerHelperOutput.getProcess());
                    newMisaRiaOSProcessAsMicroserviceRuntimeDetails.setProcessId(newMisaRiaMultiProcessManagerHelperOutput.getProcessId());
                    newMisaRiaOSProcessAsMicroserviceRuntimeDetails.setServicePort(servicePort);
                    newMisaRiaOSProcessAsMicroserviceRuntimeDetails.setQueuePort(queuePort);
                    newMisaRiaOSProcessAsMicroserviceRuntimeDetails.setTransmissionPort(transmissionPort);
                    newMisaRiaOSProcessAsMicroserviceRuntimeDetails.setLocalServerName(misaRiaJVMProcessConfiguration.getLocalServerName());
                    newMisaRiaOSProcessAsMicroserviceRuntimeDetails.setWaitForProcessStartResponseTime(misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis());
                    newMisaRiaOSProcessAsMicroserviceRuntimeDetails.setWaitForProcessDestroyResponseTime(misaRiaJVMProcessConfiguration.getWaitForProcessStartResponseTimeInMillis());
                    this.processMap.put(name, newMisaRiaOSProcessAsMicroserviceRuntimeDetails);

                    MisaRiaProcessManagerUtil.printMicroserviceInformation("microservice: " + name + " restarted correctly, current setting:", newMisaRiaOSProcessAsMicroserviceRuntimeDetails, misaRiaJVMProcessConfiguration.getMicroserviceType(),
                            printStream);

                    // add to balancer (newMicroservice, newPrimaryPort)
                    MisaRiaBalancerToServerConnectionDetails misaRiaBalancerToServerConnectionDetails = new MisaRiaBalancerToServerConnectionDetails();
                    misaRiaBalancerToServerConnectionDetails.setJlrmcPort(newMisaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort());
                    misaRiaBalancerToServerConnectionDetails.setQueuePort(newMisaRiaOSProcessAsMicroserviceRuntimeDetails.getQueuePort());
                    misaRiaBalancerToServerConnectionDetails.setTransmissionPort(newMisaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort());
                    misaRiaBalancerToServerConnectionDetails.setAddress("localhost");
                    misaRiaBalancerToServerConnectionDetails.setExpectedCheckResponseTimeInMillis(misaRiaJVMProcessConfiguration.getExpectedCheckResponseTimeInMillis());
                    misaRiaBalancerToServerConnectionDetails.setConnectionTimeoutInMilliseconds(misaRiaJVMProcessConfiguration.getConnectionSocketTimeoutInMillis());
                    misaRiaBalancerToServerConnectionDetails.setKeepAlive(misaRiaJVMProcessConfiguration.isKeepAlive());
                    misaRiaBalancerToServerConnectionDetails.setOOBInline(misaRiaJVMProcessConfiguration.isOOBInline());
                    misaRiaBalancerToServerConnectionDetails.setReuseAddress(misaRiaJVMProcessConfiguration.isReuseAddress());
                    misaRiaBalancerToServerConnectionDetails.setReadTimeoutInMilliseconds(misaRiaJVMProcessConfiguration.getReadTimeoutInMillis());
                    misaRiaBalancerToServerConnectionDetails.setReceiveBufferSize(misaRiaJVMProcessConfiguration.getReceiveBufferSize());
                    misaRiaBalancerToServerConnectionDetails.setSendBufferSize(misaRiaJVMProcessConfiguration.getSendBufferSize());
                    misaRiaBalancerToServerConnectionDetails.setSoLinger(misaRiaJVMProcessConfiguration.getSoLinger());
                    misaRiaBalancerToServerConnectionDetails.setTcpNoDelay(misaRiaJVMProcessConfiguration.isTcpNoDelay());
                    misaRiaBalancerToServerConnectionDetails.setTrafficClass(misaRiaJVMProcessConfiguration.getTrafficClass());

                    printStream.println("adding or replacing microservice configuration to balancer:" + misaRiaBalancerToServerConnectionDetails);
                    // The new instance is registered before the old one is removed further down,
                    // so the balancer gets an entry for the name before the old entry goes.
                    misaRiaBaseLoadLoadBalancer.addOrReplaceConfigurationWithAddingToAvailableRepositoryLocalMicroservice(name, misaRiaBalancerToServerConnectionDetails);

                    // 5a. wait switchDelayTimeInMillis
                    if (misaRiaJVMProcessConfiguration.getSwitchDelayTime() > 0) {
                        printStream.println("switch delay time is greater than zero, so old process will be stopped on:" + misaRiaJVMProcessConfiguration.getSwitchDelayTime() + " milliseconds");
                        MisaRiaThreadWrapper misaRiaThreadWrapper = null;
                        MisaRiaThreadActivityManager misaRiaThreadActivityManager = MisaRiaThreadActivityManager.getInstance();
                        try {
                            // The wrapper is registered with the shared activity manager while
                            // this call blocks in waitThread for the delay. Any Throwable during
                            // the wait is only logged and the restart goes on, and the finally
                            // block unregisters the wrapper only if its construction succeeded.
                            misaRiaThreadWrapper = new MisaRiaThreadWrapper(this, misaRiaJVMProcessConfiguration.getSwitchDelayTime(), new MisaRiaThreadActivityLogger() {
                                @Override
                                public void logError(String msg, Throwable th) {
                                    misaRiaLogger.log(1, LogMode.ERROR, msg, th);
                                }
                            });
                            misaRiaThreadActivityManager.registerThread(misaRiaThreadWrapper);
                            misaRiaThreadWrapper.waitThread();

                        } catch (Throwable th) {
                            // not important error
                            misaRiaLogger.log(1, LogMode.ERROR, "an error occurred during waiting thread caused by:", th);
                        } finally {
                            if (misaRiaThreadWrapper != null)
                                misaRiaThreadActivityManager.unregisterThread(misaRiaThreadWrapper);
                        }
                    }


                    // 5b. stop old microservice
                    String oldMicroserviceId = null;
                    // The variable is reused to hold the old instance's transmission port, because
                    // the stop command is sent to that port and not to the new one.
                    transmissionPort = oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort();
                    try {
                        MisaRiaProcessManagerUtil.printMicroserviceInformation("now try stop old microservice:" + name + " with settings:", oldMisaRiaOSProcessAsMicroserviceRuntimeDetails,
                                misaRiaJVMProcessConfiguration.getMicroserviceType(), printStream);

                        // A stored destroy wait of zero is replaced by 70000 ms before the stop
                        // command; this changes the old details object itself.
                        if (oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getWaitForProcessDestroyResponseTime() == 0) {
                            oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.setWaitForProcessDestroyResponseTime(70000L);// default value
                        }
                        // remove old microservice from balancer and send stop command to it
                        MisaRiaBalancerToServerConnectionDetails oldMisaRiaMicroserviceConnectionDetails = new MisaRiaBalancerToServerConnectionDetails();
                        oldMisaRiaMicroserviceConnectionDetails.setJlrmcPort(oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort());
                        oldMisaRiaMicroserviceConnectionDetails.setQueuePort(oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getQueuePort());
                        oldMisaRiaMicroserviceConnectionDetails.setTransmissionPort(oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort());
                        oldMisaRiaMicroserviceConnectionDetails.setAddress("localhost");

                        printStream.println("removing old microservice available from balancer:" + oldMisaRiaMicroserviceConnectionDetails);
                        misaRiaBaseLoadLoadBalancer.removeFromAvailableRepositoryLocalMicroservice(name, oldMisaRiaMicroserviceConnectionDetails);
                        // The stop command goes to the old transmission port on the old local
                        // server name. A MisaRiaCommandExecutingException here jumps to the catch
                        // below, which kills the process the same way as the normal path.
                        misaRiaProcessInitManagerHelper.stopMicroservice(name, transmissionPort, oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getLocalServerName(),
                                oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getWaitForProcessDestroyResponseTime(), 10000, printStream
                        );
                        // destroy process
                        Process oldProcess = oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getProcess();
                        oldMicroserviceId = oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getProcessId();

                        printStream.println("old microservice:" + name + " correctly received stop (default:safely) command");
                        //  5. destroy JVM process (old)
                        //      5.1 if posixSystem then send destroy command firstly PID
                        try {
                            // Parsing serves only as a check that the id is numeric; a non-numeric
                            // id throws NumberFormatException, which the catch below prints, so no
                            // kill command is run, but the destroy call after the try still runs.
                            Long.parseLong(oldMicroserviceId);
                            if (MisaRiaUtil.isRunningOnPosix()) {
                                // kill process by PID first on posix
                                ProcessBuilder processBuilder = new ProcessBuilder("kill", "-9", oldMicroserviceId);
                                processBuilder.start();
                                printStream.println("microservice:" + oldMicroserviceId + " was properly destroy by posix destroy command");
                            }
                        } catch (Throwable th) {
                            printStream.println("an error occurred during parse microservice id occurred, microservice id is not a number caused by:");
                            th.printStackTrace(printStream);
                        }
                        // The Java Process handle is destroyed in any case, also on systems where
                        // the kill command was not run.
                        oldProcess.destroy();
                        printStream.println(name + " linked to old microservice id:" + oldMicroserviceId + " was destroyed");

                    } catch (MisaRiaCommandExecutingException jciee) {
                        // NOT IMPORTANT ERROR
                        // if any exception throws, old microservice will be destroyed hardly
                        printStream.println("an unexpected error occurred during send stop command to old microservice:" + name + " linked to old microservice id:" + oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getProcessId() + " and will be destroy, error reason is:");
                        // This path repeats the normal kill sequence, so the old process is killed
                        // whether or not it accepted the stop command.
                        jciee.printStackTrace(printStream);
                        // destroy process
                        Process oldProcess = oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getProcess();
                        oldMicroserviceId = oldMisaRiaOSProcessAsMicroserviceRuntimeDetails.getProcessId();
                        //  5. destroy JVM process (old)
                        //      5.1 if posixSystem then send destroy command firstly PID
                        try {
                            Long.parseLong(oldMicroserviceId);
                            if (MisaRiaUtil.isRunningOnPosix()) {
                                // kill process by PID first on posix
                                ProcessBuilder processBuilder = new ProcessBuilder("kill", "-9", oldMicroserviceId);
                                processBuilder.start();
                                printStream.println("microservice id:" + oldMicroserviceId + " was properly destroy by posix destroy command");
                            }
                        } catch (Throwable th) {
                            printStream.println("an error occurred during parse microservice id occurred, microservice id is not a number caused by:");
                            th.printStackTrace(printStream);
                        }
                        oldProcess.destroy();
                        printStream.println("old microservice:" + name + " linked to old microservice id:" + oldMicroserviceId + " was destroyed");
                    }
                    // Reached after either stop path, so the old details are recorded even when
                    // the stop command failed.
                    stoppedProcessMap.put(name, oldMisaRiaOSProcessAsMicroserviceRuntimeDetails);
                } else {
                    // microservice name not found in configuration, mark as failed
                    misaRiaOperationOnProcessStatusDetails.setExecutedCorrectly(false);
                    // The error message is set on the status entry and also printed, so callers
                    // reading only the summary still see why the name was skipped.
                    misaRiaOperationOnProcessStatusDetails.setErrorMessage("running microservice:" + name + " is not defined (redefined) in current configuration file, " +
                            "no restart process this microservice will be executed");
                    printStream.println("running microservice:" + name + " is not defined (redefined) in current configuration file, no restart process this microservice will be executed");
                }
                // clean information after microservice
                try {
                    // Cleanup runs for names restarted here or missing from the configuration, but
                    // not for names skipped by continue above. A failure is only printed and the
                    // loop moves to the next name.
                    MisaRiaFileUtil.deleteOldMicroserviceTempDirectoriesContent(name);
                } catch (MisaRiaFileUtilException misaRiaFileUtilException) {
                    // no important error
                    misaRiaFileUtilException.printStackTrace(printStream);
                }

            }
        }

        // Unchecked cast: the caller must expect a MisaRiaOperationOnProcessSummary.
        return (T) misaRiaOperationOnProcessSummary;
    }
}
