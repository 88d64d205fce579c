/*
 * Runs local microservices as separate JVM processes on top of the base process manager and sends
 * requests to them through a priority load balancer. Most operations combine a superclass call
 * with a function object taken from an enum-keyed map. That map is filled once in the constructor
 * by a producer that is handed the inherited process maps, the balancer, the logger and the
 * serializer. Start operations call the superclass first and then the function, while stop
 * operations run the function first. Start and reload scan an application folder for microservice
 * subfolders with YAML configuration and assign free local ports to new ones. doProcess serves one
 * synchronous request end to end: it converts the input, routes it through the balancer, converts
 * and writes the output, and replies with a serialized error model on failure, then closes the
 * socket or keeps it open.
 */
package com.misaria.impl.process.manager.impl.ext.balancing;

import com.misaria.common.container.MisaRiaCommonProgrammingContainer;
import com.misaria.common.structures.various.MisaRiaRemoteComputeNodeConfiguration;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.balancer.ext.impl.priority.MisaRiaPriorityLoadBalancerImpl;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.impl.base.MisaRiaBaseProcessManagerImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.configuration.impl.MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.configuration.interfaces.MisaRiaMicroserviceToJVMProcessConfigurationProducer;
import com.misaria.impl.process.manager.impl.ext.balancing.configuration.interfaces.exception.MisaRiaMicroserviceToJVMProcessConfigurationProducerException;
import com.misaria.impl.process.manager.impl.ext.balancing.function.MisaRiaBalancingProcessManagerFunction;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaDoAsynchronousProcessFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaDoProcessFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaGetAvailableMicroservicesNamesFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaGetLocalMicroservicesInformationFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaGetMicroserviceConfigurationFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaGetMicroserviceRemotelyServicesNamesFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaGetMicroservicesCurrentRepositoryFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaPropagateMainServerChangeConfigurationToRunningProcessesFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaRestartProcessesByNamesFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaSetMicroserviceConfigurationFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaStartAllProcessesOnStartProcessFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaStartNewProcessesByNamesFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaStopAllProcessesFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaStopForceAllProcessesFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.MisaRiaStopProcessesByNamesFunctionImpl;
import com.misaria.impl.process.manager.impl.ext.balancing.function.producer.MisaRiaFunctionProducer;
import com.misaria.impl.process.manager.impl.ext.balancing.type.MisaRiaBalancingProcessManagerFunctionEnum;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerToServerConnectionDetails;
import com.misaria.interfaces.balancer.exception.MisaRiaLoadBalancerException;
import com.misaria.interfaces.balancer.exception.MisaRiaNotConnectedWithServerException;
import com.misaria.interfaces.common.enums.PortType;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.multiprocess.exception.MisaRiaProcessManagerException;
import com.misaria.interfaces.manager.multiprocess.state.process.runtime.type.MisaRiaProcessRuntimeStateType;
import com.misaria.interfaces.manager.multiprocess.status.operation.process.details.MisaRiaOperationOnProcessStatusDetails;
import com.misaria.interfaces.manager.multiprocess.status.operation.process.summary.MisaRiaOperationOnProcessSummary;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MisaRiaBalancingProcessManagerImpl extends MisaRiaBaseProcessManagerImpl {

    /**
     * Holds the function object behind each operation and is only read after the constructor has
     * filled it. Each function takes its arguments as an Object[] whose order depends on the key.
     * For example, START_NEW_PROCESSES_BY_NAMES gets {names, printStream}, but
     * RESTART_PROCESSES_BY_NAMES and STOP_PROCESSES_BY_NAMES get {printStream, names}. Swapping
     * the order when adding a call would hand a function the wrong types.
     */
    private EnumMap<MisaRiaBalancingProcessManagerFunctionEnum, MisaRiaBalancingProcessManagerFunction> misaRiaBalancingProcessManagerFunctionMap
            = new EnumMap<>(MisaRiaBalancingProcessManagerFunctionEnum.class);

    /**
     * Priority balancer marked INNER_PROCESS_MANAGER. doProcess sends request bytes through it on
     * the JLRMC port type, the producer hands it to every registered function, and selfStop stops
     * it after the superclass stop.
     */
    private MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer;

    private LinkedList<MisaRiaRemoteComputeNodeConfiguration> remoteComputeNodeList;

    /**
     * Next port to probe, starting at the constructor's startPortOffset. It only grows, because
     * getAvailablePorts advances it on every probe and nothing resets it, so microservices
     * configured one after another get increasing, non-overlapping ports.
     */
    private int lastCheckedPort;

    private MisaRiaBalancingProcessManagerFunction misaRiaDoProcessFunction;

    /**
     * singleRequestRepeatsAmount and howOftenCheckingMicroservicesInMillis are passed straight to
     * the priority balancer, and startPortOffset seeds the port search.
     */
    public MisaRiaBalancingProcessManagerImpl(int startPortOffset, int singleRequestRepeatsAmount, int howOftenCheckingMicroservicesInMillis, String scalingType) {
        this.lastCheckedPort = startPortOffset;
        this.misaRiaBaseLoadLoadBalancer = new MisaRiaPriorityLoadBalancerImpl(misaRiaLogger, howOftenCheckingMicroservicesInMillis,
                singleRequestRepeatsAmount);
        misaRiaBaseLoadLoadBalancer.setMisaRiaBalancerType(MisaRiaBalancerType.INNER_PROCESS_MANAGER);
        // Registration must follow balancer construction, because the function producer is handed
        // misaRiaBaseLoadLoadBalancer. misaRiaDoProcessFunction can only be read from the map after
        // registration.
        registerBalancingProcessManagerFunction();
        this.misaRiaDoProcessFunction = misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.DO_PROCESS);
    }

    @Override
    public void selfStart(PrintStream printStream) {
        // The superclass start runs before the scan. An IOException while resolving the
        // application folder, or a port search that reaches its limit, comes out of this method as
        // an IllegalStateException.
        super.selfStart(printStream);
        setCurrentMicroserviceConfiguration(printStream);
    }

    @Override
    public void reloadProcessesConfiguration(PrintStream printStream) {
        // Reloading repeats the scan. Microservices already in jvmProcessConfigurationMap keep
        // their ports and get a freshly produced configuration; new ones get six newly probed
        // ports.
        super.reloadProcessesConfiguration(printStream);
        setCurrentMicroserviceConfiguration(printStream);
    }

    @Override
    public void selfStop(PrintStream printStream) {
        super.selfStop(printStream);
        // The balancer is stopped only after the superclass has stopped its processes.
        misaRiaBaseLoadLoadBalancer.stop();
    }

    @Override
    public MisaRiaOperationOnProcessSummary startAllProcessesOnStartProcess(PrintStream printStream) {
        // The returned summary comes only from the superclass. The function's return value is
        // ignored, and only an exception thrown by the function would reach the caller.
        MisaRiaOperationOnProcessSummary misaRiaOperationOnProcessSummary = super.startAllProcessesOnStartProcess(printStream);
        misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.START_ALL_PROCESSES_ON_START_PROCESS)
                .doFunction(new Object[]{printStream});
        return misaRiaOperationOnProcessSummary;
    }

    @Override
    public MisaRiaOperationOnProcessSummary startNewProcessesByNames(PrintStream printStream, String... names) {
        // Same order as startAllProcessesOnStartProcess: the superclass starts the named
        // processes, then the balancing function receives the same names.
        MisaRiaOperationOnProcessSummary misaRiaOperationOnProcessSummary = super.startNewProcessesByNames(printStream, names);
        misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.START_NEW_PROCESSES_BY_NAMES)
                .doFunction(new Object[]{names, printStream});
        return misaRiaOperationOnProcessSummary;
    }

    @Override
    public MisaRiaOperationOnProcessSummary startAllNewProcesses(PrintStream printStream) {
        // This keeps the reference processMap held before the superclass starts anything. The
        // names handed to the balancing function come from
        // MisaRiaUtil.getDifferenceByKeysBetweenMaps, applied to that map and to the container's
        // microservice configuration map. Only those names reach START_NEW_PROCESSES_BY_NAMES.
        Map oldProcessMap = this.processMap;
        MisaRiaOperationOnProcessSummary misaRiaOperationOnProcessSummary = super.startAllNewProcesses(printStream);
        MisaRiaCommonProgrammingContainer misaRiaCommonProgrammingContainer = MisaRiaCommonProgrammingContainer.getInstance();
        Map currentConfiguration = misaRiaCommonProgrammingContainer.getMisaRiaMicroserviceConfigurationMap();
        String[] newMicroservices = MisaRiaUtil.getDifferenceByKeysBetweenMaps(oldProcessMap, currentConfiguration);
        misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.START_NEW_PROCESSES_BY_NAMES)
                .doFunction(new Object[]{newMicroservices, printStream});
        return misaRiaOperationOnProcessSummary;
    }

    @Override
    public void doProcess(String processName, String sessionId, Socket remoteSocket, byte[] inputObjectByteArray, MisaRiaInputOutputConverter misaRiaInputOutputConverter) {
        try {
            // convert input data to byte arrays
            byte[][] convertedInputObjectByteArrays = null;
            try {
                // Any Throwable here, Errors included, becomes an error reply. The converter's
                // byte[][] result is handed to the balancer unchanged.
                convertedInputObjectByteArrays = misaRiaInputOutputConverter.convertInputObject(inputObjectByteArray);
            } catch (Throwable th) {
                misaRiaLogger.log(3, LogMode.ERROR,
                        "an unexpected error occurred during converting input data to microservice:" +
                                processName + ", caused by:", th);
                sendProcessError(processName, "an unexpected error occurred during converting input data " +
                        "to microservice:" + processName + " caused by (highest message):" +
                        MisaRiaUtil.getHighestMessageFromThrowable(th), "com.misaria.impl.microservice.manager.balancing." +
                        "MisaRiaBalancingProcessManagerImpl.error.001", "500 Internal Server Error", th,
                        remoteSocket, misaRiaInputOutputConverter);
                return;
            }

            // do process
            byte[] outputObjectByteArray = null;
            try {
                // Only the two balancer exception types are caught. Any other exception from this
                // call leaves doProcess once the finally block has run, and no error reply is
                // written for it.
                outputObjectByteArray = misaRiaBaseLoadLoadBalancer.
                        sendMisaRiaInputParameterAndGetOutputParameterAsByteArray(processName, convertedInputObjectByteArrays, PortType.JLRMC);
            } catch (MisaRiaLoadBalancerException | MisaRiaNotConnectedWithServerException th) {
                misaRiaLogger.log(3, LogMode.ERROR,
                        "an unexpected error occurred during sending/getting data to/from microservice:" +
                                processName + ", caused by:", th);
                sendProcessError(processName, "an unexpected error occurred during sending/getting data " +
                        "to/from microservice:" + processName + " caused by (highest message):" +
                        MisaRiaUtil.getHighestMessageFromThrowable(th), "com.misaria.impl.microservice.manager." +
                        "balancing.MisaRiaBalancingProcessManagerImpl.error.002", "404 Not Found", th, remoteSocket,
                        misaRiaInputOutputConverter);
                return;
            }

            // convert output data from invoked microservice to byte arrays
            byte[][] convertedOutputObjectByteArrays = null;
            try {
                // This catches Exception, not Throwable as the input stage does, so an Error
                // thrown here propagates after the finally block.
                convertedOutputObjectByteArrays = misaRiaInputOutputConverter.convertOutputObject(outputObjectByteArray);
            } catch (Exception e) {
                misaRiaLogger.log(3, LogMode.ERROR,
                        "an unexpected error occurred during converting output data from microservice:" +
                                processName + ", caused by:", e);
                sendProcessError(processName, "an unexpected error occurred during converting output data " +
                        "from microservice:" + processName + " caused by (highest message):" +
                        MisaRiaUtil.getHighestMessageFromThrowable(e), "com.misaria.impl.microservice.manager." +
                        "balancing.MisaRiaBalancingProcessManagerImpl.error.003", "500 Internal Server Error", e,
                        remoteSocket, misaRiaInputOutputConverter);
                return;
            }

            // send output data to remote client
            try {
                // Chunks are written in order to the same socket. If one write fails, the earlier
                // chunks have already gone out, and an error reply is then attempted on that same
                // socket.
                for (byte[] convertedOutputObjectByteArray : convertedOutputObjectByteArrays) {
                    misaRiaInputOutputConverter.writeToOutputStream(convertedOutputObjectByteArray, remoteSocket);
                }
            } catch (IOException e) {
                misaRiaLogger.log(3, LogMode.ERROR,
                        "an unexpected error occurred during sending data to remote client from microservice:" +
                                processName + ", caused by:", e);
                sendProcessError(processName, "an unexpected error occurred during sending data " +
                        "to remote client from microservice:" + processName + " caused by (highest message):" +
                        MisaRiaUtil.getHighestMessageFromThrowable(e), "com.misaria.impl.microservice.manager." +
                        "balancing.MisaRiaBalancingProcessManagerImpl.error.003", "500 Internal Server Error", e,
                        remoteSocket, misaRiaInputOutputConverter);
            }
        } finally {
            try {
                // java.net.Socket has no keep-alive-over-net-protocol methods, so they are looked
                // up by reflection on the runtime class. That class must expose public
                // isKeepAliveOverNetProtocol() and
                // setFinishConnectionOnKeepAliveOverNetProtocol(boolean). If it does not,
                // getMethod throws, the catch below logs the error, and the socket is neither
                // closed nor flagged.
                Class objectClass = remoteSocket.getClass();
                Method m = objectClass.getMethod("isKeepAliveOverNetProtocol");
                boolean isKeepAliveOverNetProtocol = (boolean) m.invoke(remoteSocket);
                if (!isKeepAliveOverNetProtocol) {
                    // Without keep-alive, the socket and the resources on it are closed here,
                    // ending the connection after this single request.
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(remoteSocket, true);
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(2, LogMode.DEBUG,
                                "socket:" + remoteSocket + " closed because is not in keep alive over net protocol mode");
                    }
                } else {
                    // With keep-alive, the socket stays open and only its finish flag is set to
                    // true for this request.
                    m = objectClass.getMethod("setFinishConnectionOnKeepAliveOverNetProtocol", boolean.class);
                    m.invoke(remoteSocket, true);
                    if (logMode.equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(22, LogMode.DEBUG,
                                "socket:" + remoteSocket + " will not close because is in keep alive over net protocol mode");
                    }
                }
            } catch (Throwable th) {
                // Failures while finishing are only logged. A throw from a finally block would
                // replace any exception already leaving doProcess.
                misaRiaLogger.log(23, LogMode.ERROR,
                        "an unexpected error occurred during finishing doProcess method caused by:", th);
            }
        }
    }

    @Override
    public void doAsynchronousProcess(String taskId, String processName, String sessionId, byte[] inputObjectByteArray, MisaRiaInputOutputConverter misaRiaInputOutputConverter) {
        // The argument array is {taskId, processName, inputObjectByteArray,
        // misaRiaInputOutputConverter}. sessionId is not part of it.
        misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.DO_ASYNCHRONOUS_PROCESS)
                .doFunction(new Object[]{taskId, processName, inputObjectByteArray, misaRiaInputOutputConverter});
    }

    @Override
    public MisaRiaOperationOnProcessSummary restartProcessesByNames(PrintStream printStream, String... names) {
        // Restarting is done entirely by the function; the superclass restart is not called. The
        // function must return a non-null summary, because its detail list is read directly. A
        // null list just skips the status update.
        MisaRiaOperationOnProcessSummary misaRiaOperationOnProcessSummary = (MisaRiaOperationOnProcessSummary)
                misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.RESTART_PROCESSES_BY_NAMES)
                        .doFunction(new Object[]{printStream, names});
        List<MisaRiaOperationOnProcessStatusDetails> misaRiaOperationOnProcessStatusDetailsList = misaRiaOperationOnProcessSummary.getMisaRiaOperationOnProcessStatusDetailsList();
        if (misaRiaOperationOnProcessStatusDetailsList != null) {
            for (MisaRiaOperationOnProcessStatusDetails misaRiaOperationOnProcessStatusDetails : misaRiaOperationOnProcessStatusDetailsList) {
                // Only processes reported as executed correctly are marked RUNNING. Failed ones
                // keep whatever status they had before.
                if (misaRiaOperationOnProcessStatusDetails.getExecutedCorrectly()) {
                    String processName = misaRiaOperationOnProcessStatusDetails.getName();
                    setCurrentProcessStatus(processName, MisaRiaProcessRuntimeStateType.RUNNING);
                }
            }
        }
        return misaRiaOperationOnProcessSummary;
    }

    @Override
    public MisaRiaOperationOnProcessSummary stopAllProcesses(boolean logError, PrintStream printStream) {
        // The balancing function runs before the superclass stop, the reverse of the start
        // operations. The returned summary is the superclass one.
        misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.STOP_ALL_PROCESSES)
                .doFunction(new Object[]{printStream});
        return super.stopAllProcesses(logError, printStream);
    }

    @Override
    public MisaRiaOperationOnProcessSummary stopProcessesByNames(PrintStream printStream, String... names) {
        // names passes through unchanged to both the function and the superclass, so an empty
        // array reaches both.
        misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.STOP_PROCESSES_BY_NAMES)
                .doFunction(new Object[]{printStream, names});
        return super.stopProcessesByNames(printStream, names);
    }

    @Override
    public MisaRiaOperationOnProcessSummary stopForceAllProcesses(PrintStream printStream) {
        misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.STOP_FORCE_ALL_PROCESSES)
                .doFunction(new Object[]{printStream});
        return super.stopForceAllProcesses(printStream);
    }

    @Override
    public MisaRiaOperationOnProcessSummary stopForceProcessesByNames(PrintStream printStream, String... names) {
        // This uses the same STOP_PROCESSES_BY_NAMES function as stopProcessesByNames. The only
        // difference between the two methods is the superclass call that follows.
        misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.STOP_PROCESSES_BY_NAMES)
                .doFunction(new Object[]{printStream, names});
        return super.stopForceProcessesByNames(printStream, names);
    }

    @Override
    public List<String> getAvailableMicroservicesNames() {
        // Query operations pass an empty argument array and return the function's result under the
        // declared type.
        return (List<String>) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.GET_AVAILABLE_MICROSERVICES_NAMES)
                .doFunction(new Object[0]);
    }

    @Override
    public Map<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>> getMicroservicesCurrentRepository() {
        return (Map<String, LinkedList<MisaRiaBalancerToServerConnectionDetails>>) misaRiaBalancingProcessManagerFunctionMap.get(
                MisaRiaBalancingProcessManagerFunctionEnum.GET_MICROSERVICES_CURRENT_REPOSITORY).doFunction(new Object[0]);
    }

    @Override
    public <T> T getLocalMicroservicesInformation() {
        return misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.GET_LOCAL_MICROSERVICES_INFORMATION)
                .doFunction(new Object[0]);
    }

    @Override
    public Set<String> getMicroserviceRemotelyServicesNames(String microserviceName) {
        return (Set<String>) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.GET_MICROSERVICE_REMOTELY_SERVICES_NAMES)
                .doFunction(new Object[]{microserviceName});
    }

    @Override
    public MisaRiaOperationOnProcessSummary setMicroserviceConfiguration(String microserviceName, Map configurationMap) {
        // Never throws. On success the summary holds a one-element list with the function's
        // detail. Any Throwable instead yields a summary with setError(true) and the stack trace
        // as text, and no detail list is set.
        MisaRiaOperationOnProcessSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnProcessSummary();
        try {
            MisaRiaOperationOnProcessStatusDetails misaRiaOperationOnProcessStatusDetails = (MisaRiaOperationOnProcessStatusDetails)
                    misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.SET_MICROSERVICE_CONFIGURATION)
                            .doFunction(new Object[]{microserviceName, configurationMap});
            List<MisaRiaOperationOnProcessStatusDetails> resultList = new ArrayList<>();
            resultList.add(misaRiaOperationOnProcessStatusDetails);
            misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(resultList);
        } catch (Throwable th) {
            misaRiaOperationOnProcessSummary.setError(true);
            misaRiaOperationOnProcessSummary.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(th));
        }
        return misaRiaOperationOnProcessSummary;
    }

    @Override
    public Map getMicroserviceConfiguration(String microserviceName) {
        return (Map) misaRiaBalancingProcessManagerFunctionMap.get(MisaRiaBalancingProcessManagerFunctionEnum.GET_MICROSERVICE_CONFIGURATION)
                .doFunction(new Object[]{microserviceName});
    }

    @Override
    public MisaRiaOperationOnProcessSummary propagateMainServerChangeConfigurationToRunningProcesses() {
        // This passes null instead of an argument array, so the function receives no argument
        // array at all.
        return (MisaRiaOperationOnProcessSummary) misaRiaBalancingProcessManagerFunctionMap.
                get(MisaRiaBalancingProcessManagerFunctionEnum.PROPAGATE_MAIN_SERVER_CHANGE_CONFIGURATION_TO_RUNNING_PROCESSES)
                .doFunction(null);
    }

    /**
     * Builds or refreshes the JVM process configuration for each microservice folder. The folder
     * scanned is the parent of the canonical working directory, joined with SYSTEM_FILE_SEP and
     * application. For example, a working directory of /srv/node/bin gives /srv/node, then the
     * separator, then application. When that folder is missing or cannot be read, listFiles
     * returns null, which is logged and ends the method.
     */
    private void setCurrentMicroserviceConfiguration(PrintStream printStream) {
        File[] microservices = null;
        try {
            File file = new File("");
            file = new File(file.getCanonicalPath());
            file = new File(file.getParent() + MisaRiaConstants.SYSTEM_FILE_SEP + "application");
            microservices = file.listFiles();
            if (microservices == null) {
                misaRiaLogger.log(2, LogMode.INFO, "no any processes configured");
                return;
            }
        } catch (IOException e) {
            // Only getCanonicalPath throws IOException here. Turning it into an unchecked
            // exception makes selfStart or reload fail outright.
            throw new IllegalStateException("can not start microservices manager caused by:", e);
        }
        if (microservices != null) {
            Map<String, MisaRiaMicroserviceToJVMProcessConfigurationProducer> misaRiaLocalServerProcessConfiguratorProducerMap = new HashMap<>();
            // An entry counts as a microservice only if it is a directory containing
            // configuration.yml or servlet_configuration.yml. For a plain file, list returns null,
            // so it gets the same warning as a directory without those files. The folder name
            // becomes the microservice name.
            for (File microserviceDirectory : microservices) {
                String[] configurationFiles = microserviceDirectory.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.equals("configuration.yml") || name.equals("servlet_configuration.yml");
                    }
                });
                String microserviceName = microserviceDirectory.getName();
                if (configurationFiles != null && configurationFiles.length > 0) {
                    misaRiaLocalServerProcessConfiguratorProducerMap.put(microserviceName,
                            new MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl(microserviceName));
                } else {
                    printStream.println("WARNING ! - microservice:" + microserviceName + " does not have 'configuration.yml' or " +
                            "'servlet_configuration.yml' configuration file, can not recognize type of microservice based on content files, " +
                            "this microservice`s configuration will not be placed in internal configuration map");
                }
            }
            //now produce JVM process configuration for each microservice
            Set<Map.Entry<String, MisaRiaMicroserviceToJVMProcessConfigurationProducer>> entrySet = misaRiaLocalServerProcessConfiguratorProducerMap.entrySet();
            // HashMap iteration order is undefined. Which new microservice gets which port range
            // therefore does not follow the folder listing.
            for (Map.Entry<String, MisaRiaMicroserviceToJVMProcessConfigurationProducer> entry : entrySet) {
                String microserviceName = entry.getKey();
                MisaRiaMicroserviceToJVMProcessConfigurationProducer misaRiaMicroserviceToJVMProcessConfigurationProducer = entry.getValue();
                printStream.println("configuration producer for microservice:" + microserviceName +
                        ":" + misaRiaMicroserviceToJVMProcessConfigurationProducer);
                if (!jvmProcessConfigurationMap.containsKey(microserviceName)) {
                    // Six ports with a limit of 100 probes beyond the first. If the limit is
                    // reached, the IllegalStateException is not caught here and ends the whole
                    // scan, including entries not yet visited.
                    Integer[] ports = getAvailablePorts(6, 100);
                    printStream.println("available ports for microservice:" + microserviceName + ":" + Arrays.asList(ports));
                    MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = null;
                    try {
                        misaRiaJVMProcessConfiguration = misaRiaMicroserviceToJVMProcessConfigurationProducer.
                                produceMisaRiaJVMProcessConfiguration(ports, printStream);
                    } catch (MisaRiaMicroserviceToJVMProcessConfigurationProducerException e) {
                        e.printStackTrace(printStream);
                        // A failed production is printed and skipped, so that microservice gets no
                        // configuration. The six probed ports stay consumed, since lastCheckedPort
                        // has already moved past them.
                        continue;
                    }
                    super.addProcessConfiguration(microserviceName, misaRiaJVMProcessConfiguration);
                } else {
                    MisaRiaJVMProcessConfiguration oldMisaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(microserviceName);
                    // Known microservices reuse the ports of their previous configuration, so
                    // reloading does not move them to new ports. If production fails, nothing is
                    // added and the previous configuration stays in jvmProcessConfigurationMap.
                    Integer[] ports = oldMisaRiaJVMProcessConfiguration.getPorts();
                    MisaRiaJVMProcessConfiguration newMisaRiaJVMProcessConfiguration = null;
                    try {
                        newMisaRiaJVMProcessConfiguration = misaRiaMicroserviceToJVMProcessConfigurationProducer.
                                produceMisaRiaJVMProcessConfiguration(ports, printStream);
                    } catch (MisaRiaMicroserviceToJVMProcessConfigurationProducerException e) {
                        e.printStackTrace(printStream);
                        continue;
                    }
                    super.addProcessConfiguration(microserviceName, newMisaRiaJVMProcessConfiguration);
                }
            }
        }
    }

    /**
     * Collects amount ports that isAvailablePortOnLocalOS reports as free, starting at
     * lastCheckedPort. counter counts every probe. After a free port the next port is tried; after
     * a busy one, lastCheckedPort jumps ahead by the current counter. Example starting at 9000
     * with 9001 busy: 9000 is free (counter 1, next 9001), 9001 is busy (counter 2, next 9003),
     * 9003 is free (counter 3, next 9004).
     */
    private Integer[] getAvailablePorts(int amount, int endOfSearch) {
        int i = 0, counter = 0;
        Integer[] ports = new Integer[amount];
        while (i < amount) {
            // The limit is checked before each probe, so at most endOfSearch + 1 probes are made,
            // which is 101 for the call during the scan. On failure, the ports found so far are
            // discarded, but lastCheckedPort keeps its advance.
            if (counter > endOfSearch) {
                throw new IllegalStateException("can not find any available ports because limit has been reached");
            }
            // lastCheckedPort has no upper bound. Once it passes 65535, the InetSocketAddress
            // constructor throws IllegalArgumentException, which isAvailablePortOnLocalOS does not
            // catch.
            if (isAvailablePortOnLocalOS(lastCheckedPort)) {
                ports[i] = lastCheckedPort;
                ++i;
                ++lastCheckedPort;
                ++counter;
            } else {
                ++counter;
                // Adding counter instead of 1 makes each jump after a busy port longer the more
                // probes this call has made. Free ports lying inside a jump are never probed.
                lastCheckedPort += counter;
            }
        }
        return ports;
    }

    /**
     * A port counts as taken when a TCP connect to localhost succeeds within 1000 ms, meaning
     * something is listening. Any IOException, such as a refusal or a timeout, leaves the flag
     * false, and the method reports the port as available. A probe that times out costs a full
     * second.
     */
    private boolean isAvailablePortOnLocalOS(int port) {
        Socket socket = new Socket();
        boolean isAvailableAfterFailure = false;
        try {
            socket.connect(new InetSocketAddress("localhost", port), 1000);
            isAvailableAfterFailure = true;
        } catch (IOException e) {
        } finally {
            try {
                // The socket is closed on every path and close errors are ignored, because only
                // the outcome of the connect matters.
                socket.close();
            } catch (IOException e) {
            }
        }
        return !isAvailableAfterFailure;
    }

    /**
     * Applies the silent modes before replying. Silent error message mode replaces errorMessage
     * with a generic text, and silent stack trace mode leaves stackTrace null so no trace is sent.
     * Because stackTrace is declared String, the call below picks the String overload even when it
     * is null. Failures while replying are only logged, so doProcess always reaches its own
     * finally block.
     */
    private void sendProcessError(String processName, String errorMessage, String errorCode, String httpResponseStatus, Throwable th, Socket remoteSocket,
                                  MisaRiaInputOutputConverter misaRiaInputOutputConverter) {
        String stackTrace = null;
        if (isSilentErrorMessageMode) {
            errorMessage = "unexpected error occurred during execute request, server is in silent error mode, see logs for details";
        }
        if (!isSilentStackTraceMode) {
            stackTrace = MisaRiaUtil.getStringFromThrowable(th);
        }
        try {
            sendProcessError(processName, errorMessage, errorCode, httpResponseStatus, stackTrace, remoteSocket, misaRiaInputOutputConverter);
        } catch (Exception e) {
            misaRiaLogger.log(32, LogMode.ERROR, "an error occurred during sending error" +
                    " message caused by:", e);
        }
    }

    /**
     * Builds the same kind of reply a failed service would give: a MisaRiaExceptionModel wrapped
     * in a MisaRiaOutputParameter marked as an executed-service error. It is serialized with
     * misaRiaSerializer and sent through the converter and writer used for normal replies. Every
     * failure is rethrown as a RuntimeException, with a separate message for SocketException.
     */
    private void sendProcessError(String processName, String errorMessage, String errorCode, String httpResponseStatus, String stackTrace, Socket remoteSocket,
                                  MisaRiaInputOutputConverter misaRiaInputOutputConverter) throws MisaRiaProcessManagerException {
        try {
            MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
            misaRiaExceptionModel.setErrorMessage(errorMessage);
            misaRiaExceptionModel.setErrorCode(errorCode);
            misaRiaExceptionModel.setErrorHttpResponseStatus(httpResponseStatus);
            misaRiaExceptionModel.setSourceStackTrace(stackTrace);
            MisaRiaOutputParameter misaRiaOutputParameter = new MisaRiaOutputParameter();
            // The monitoring id comes from a thread local, so it is only filled in when this runs
            // on the thread where that id was set.
            misaRiaOutputParameter.setMonitoringId(MisaRiaUtil.getMonitoringIdFromThreadLocal());
            misaRiaOutputParameter.setExecutedServiceError(true);
            misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
            byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
            byte[][] convertedOutputObjectByteArrays = misaRiaInputOutputConverter.convertOutputObject(misaRiaOutputParameterAsByteArray);
            for (byte[] convertedOutputObjectByteArray : convertedOutputObjectByteArrays) {
                misaRiaInputOutputConverter.writeToOutputStream(convertedOutputObjectByteArray, remoteSocket);
            }
        } catch (SocketException se) {
            throw new RuntimeException("an socket error occurred (information threadExecutingTimeOut property on this server (maybe " +
                    "control thread closed server socket because timeout occurred) or client closed the connection) " +
                    "during send data to client from microservice:" + processName + " caused by:", se);
        } catch (Throwable th) {
            throw new RuntimeException("an unexpected error occurred during send data to client from microservice:" + processName + " caused by:", th);
        }
    }

    /**
     * Creates a single MisaRiaFunctionProducer and registers fifteen functions, one for each key
     * that this class looks up. A key left out would make map.get return null and the matching
     * method fail with a NullPointerException. The silent-mode flags are passed as values at
     * construction time, so later changes to them do not reach the functions.
     */
    private void registerBalancingProcessManagerFunction() {
        MisaRiaFunctionProducer misaRiaFunctionProducer = new MisaRiaFunctionProducer(jvmProcessConfigurationMap, processMap,
                misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode,
                isSilentStackTraceMode);
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.RESTART_PROCESSES_BY_NAMES,
                misaRiaFunctionProducer.produce(MisaRiaRestartProcessesByNamesFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.DO_PROCESS,
                misaRiaFunctionProducer.produce(MisaRiaDoProcessFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.DO_ASYNCHRONOUS_PROCESS,
                misaRiaFunctionProducer.produce(MisaRiaDoAsynchronousProcessFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.START_ALL_PROCESSES_ON_START_PROCESS,
                misaRiaFunctionProducer.produce(MisaRiaStartAllProcessesOnStartProcessFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.START_NEW_PROCESSES_BY_NAMES,
                misaRiaFunctionProducer.produce(MisaRiaStartNewProcessesByNamesFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.STOP_ALL_PROCESSES,
                misaRiaFunctionProducer.produce(MisaRiaStopAllProcessesFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.STOP_FORCE_ALL_PROCESSES,
                misaRiaFunctionProducer.produce(MisaRiaStopForceAllProcessesFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.STOP_PROCESSES_BY_NAMES,
                misaRiaFunctionProducer.produce(MisaRiaStopProcessesByNamesFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.GET_AVAILABLE_MICROSERVICES_NAMES,
                misaRiaFunctionProducer.produce(MisaRiaGetAvailableMicroservicesNamesFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.GET_MICROSERVICES_CURRENT_REPOSITORY,
                misaRiaFunctionProducer.produce(MisaRiaGetMicroservicesCurrentRepositoryFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.GET_LOCAL_MICROSERVICES_INFORMATION,
                misaRiaFunctionProducer.produce(MisaRiaGetLocalMicroservicesInformationFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.GET_MICROSERVICE_REMOTELY_SERVICES_NAMES,
                misaRiaFunctionProducer.produce(MisaRiaGetMicroserviceRemotelyServicesNamesFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.SET_MICROSERVICE_CONFIGURATION,
                misaRiaFunctionProducer.produce(MisaRiaSetMicroserviceConfigurationFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.GET_MICROSERVICE_CONFIGURATION,
                misaRiaFunctionProducer.produce(MisaRiaGetMicroserviceConfigurationFunctionImpl.class));
        misaRiaBalancingProcessManagerFunctionMap.put(MisaRiaBalancingProcessManagerFunctionEnum.PROPAGATE_MAIN_SERVER_CHANGE_CONFIGURATION_TO_RUNNING_PROCESSES,
                misaRiaFunctionProducer.produce(MisaRiaPropagateMainServerChangeConfigurationToRunningProcessesFunctionImpl.class));
    }
}
