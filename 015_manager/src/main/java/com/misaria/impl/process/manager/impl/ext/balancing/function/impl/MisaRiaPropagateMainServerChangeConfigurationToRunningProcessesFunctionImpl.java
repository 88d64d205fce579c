/*
 * Pushes the current main server name and the main-servers-in-zone configuration to every
 * microservice that the load balancer lists as available locally, then asks each one to inform its
 * container notifiers. Each microservice gets three commands in turn over its transmission
 * connection. The outcome for each one goes into a status entry inside a summary object. A failure
 * on one microservice is recorded there and does not stop the others. The summary is always
 * returned; errors from the try block are recorded in it, not thrown.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaInformCommonProgrammingContainerNotifiersIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaSetMainServerNameIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaSetMainServersInZoneConfigurationIn;
import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.common.container.MisaRiaCommonProgrammingContainer;
import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;
import com.misaria.entrypoint.command.forwarder.transmission.microservice.MisaRiaMicroserviceTransmissionEntryPointCommandForwarder;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base.MisaRiaAbstractBaseFunctionImpl;
import com.misaria.impl.serialize.java.MisaRiaJavaSerializerImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerToServerConnectionDetails;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.manager.multiprocess.status.operation.process.details.MisaRiaOperationOnProcessStatusDetails;
import com.misaria.interfaces.manager.multiprocess.status.operation.process.summary.MisaRiaOperationOnProcessSummary;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MisaRiaPropagateMainServerChangeConfigurationToRunningProcessesFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {
    /**
     * The forwarder is built per function object. The instance initializer sets its serializer to
     * the Java serializer singleton, not to the serializer given to the constructor.
     */
    private MisaRiaMicroserviceTransmissionEntryPointCommandForwarder misaRiaMicroserviceTransmissionEntryPointCommandForwarder = new MisaRiaMicroserviceTransmissionEntryPointCommandForwarder();
    {
        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.setMisaRiaSerializer(MisaRiaJavaSerializerImpl.getInstance());
    }
    public MisaRiaPropagateMainServerChangeConfigurationToRunningProcessesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap, MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                                                                      MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode) {
        super(jvmProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    @Override
    public<T> T doFunction(Object[] args) {
        // The status list is set on the summary before any entries are added and is not set again.
        // Entries are added to this same list inside the loop.
        MisaRiaOperationOnProcessSummary misaRiaOperationOnProcessSummary = new MisaRiaOperationOnProcessSummary();
        List<MisaRiaOperationOnProcessStatusDetails> returnMisaRiaOperationOnProcessStatusDetailsList = new ArrayList<>();
        misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(returnMisaRiaOperationOnProcessStatusDetailsList);
        try {
            // The main server name and the zone configurations are read once, before the loop, so
            // every microservice in this call is sent the same values.
            MisaRiaCommonProgrammingContainer misaRiaCommonProgrammingContainer = MisaRiaCommonProgrammingContainer.getInstance();
            String mainServerName = misaRiaCommonProgrammingContainer.getMainServerName();
            MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations = misaRiaCommonProgrammingContainer.getMisaRiaMainServersInZone();
            // A null or empty list takes the else branch, which marks the summary empty and sends
            // nothing.
            List<String> availableMicroservices = misaRiaBaseLoadLoadBalancer.getAvailableLocalMicroservicesNames();
            if(availableMicroservices != null && availableMicroservices.size() > 0) {
                for(String microserviceName : availableMicroservices) {
                    // The entry is named and added before any remote call, so a microservice whose
                    // calls fail still appears in the result. For example, with available names
                    // "a" and "b" where "b" has no connection details, the list holds two entries:
                    // "a" marked TRUE, and "b" marked FALSE with the error text.
                    MisaRiaOperationOnProcessStatusDetails misaRiaOperationOnProcessStatusDetails = new MisaRiaOperationOnProcessStatusDetails();
                    misaRiaOperationOnProcessStatusDetails.setName(microserviceName);
                    returnMisaRiaOperationOnProcessStatusDetailsList.add(misaRiaOperationOnProcessStatusDetails);
                    // This inner try catches Throwable for one microservice only, so the loop
                    // moves on to the next name after a failure.
                    try {
                        MisaRiaBalancerToServerConnectionDetails misaRiaBalancerToServerConnectionDetails = misaRiaBaseLoadLoadBalancer.getMisaRiaBalancerToMicroserviceConnectionDetails(microserviceName);
                        // Missing connection details are thrown here so that the inner catch
                        // records them as a failure for this name, like any failed transmission.
                        if (misaRiaBalancerToServerConnectionDetails == null) {
                            throw new IllegalStateException("can not find connection details to connect with microservice:" + microserviceName);
                        }
                        String ip = misaRiaBalancerToServerConnectionDetails.getAddress();
                        int transmissionPort = misaRiaBalancerToServerConnectionDetails.getTransmissionPort();
                        int connectionTimeout = misaRiaBalancerToServerConnectionDetails.getConnectionTimeoutInMilliseconds();
                        int readTimeout = misaRiaBalancerToServerConnectionDetails.getReadTimeoutInMilliseconds();
                        // The first command sets the main server name. If it throws, the zone and
                        // notifier commands are skipped for this microservice.
                        MisaRiaSetMainServerNameIn misaRiaSetMainServerNameIn = new MisaRiaSetMainServerNameIn();
                        misaRiaSetMainServerNameIn.setMainServerName(mainServerName);
                        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.forwardCommand(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.SET_MAIN_SERVER_NAME, misaRiaSetMainServerNameIn, ip, transmissionPort, connectionTimeout, readTimeout, new PrintStreamFunction() {
                            @Override
                            public void println(String line) {

                            }
                        });
                        // The second command sends the whole zone configuration array as read from
                        // the container. If this one fails, the name already sent in the first
                        // command is not undone.
                        MisaRiaSetMainServersInZoneConfigurationIn misaRiaSetMainServersInZoneConfigurationIn = new MisaRiaSetMainServersInZoneConfigurationIn();
                        misaRiaSetMainServersInZoneConfigurationIn.setMisaRiaMainServerInZoneConfigurations(misaRiaMainServerInZoneConfigurations);
                        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.forwardCommand(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.SET_MAIN_SERVERS_IN_ZONE, misaRiaSetMainServersInZoneConfigurationIn, ip, transmissionPort, connectionTimeout, readTimeout, new PrintStreamFunction() {
                            @Override
                            public void println(String line) {

                            }
                        });
                        //inform notifiers in misaRiaCommonProgrammingContainer of the microservice about the change too
                        MisaRiaInformCommonProgrammingContainerNotifiersIn misaRiaInformCommonProgrammingContainerNotifiersIn = new MisaRiaInformCommonProgrammingContainerNotifiersIn();
                        // The third command runs only after the name and zones were both forwarded
                        // without throwing, so notifiers are told about a change that has already
                        // been applied.
                        misaRiaInformCommonProgrammingContainerNotifiersIn.setDoOperation(Boolean.TRUE);
                        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.forwardCommand(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.INFORM_COMMON_PROGRAMMING_CONTAINER_NOTIFIERS, misaRiaInformCommonProgrammingContainerNotifiersIn, ip, transmissionPort, connectionTimeout, readTimeout, new PrintStreamFunction() {
                            @Override
                            public void println(String line) {

                            }
                        });
                        // TRUE is set only when all three forwardCommand calls return normally.
                        // Any exception jumps to the catch, and this line is skipped.
                        misaRiaOperationOnProcessStatusDetails.setExecutedCorrectly(Boolean.TRUE);
                    } catch (Throwable th) {
                        // The failed entry gets a fixed message, and the full throwable is stored
                        // as a string, so the cause survives in the returned summary.
                        misaRiaOperationOnProcessStatusDetails.setExecutedCorrectly(Boolean.FALSE);
                        misaRiaOperationOnProcessStatusDetails.setErrorMessage("an error occurred during propagate main server change configuration to running processes");
                        misaRiaOperationOnProcessStatusDetails.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(th));
                    }
                }
            } else {
                // This branch marks the summary empty with a reason, and the status list stays
                // empty. The error flag is not set, since nothing failed.
                misaRiaOperationOnProcessSummary.setEmpty(Boolean.TRUE);
                misaRiaOperationOnProcessSummary.setEmptyReason("there is no available microservices now in process manager load balancer microservices repository, so main server configuration was not send to any microservices, that case in normally when all microservices are stopped or not started but is undesirable when some or all started microservices are unavailable - so try restart them all");
            }
        } catch (Throwable th) {
            // This catch covers failures outside the per-microservice work, such as reading the
            // container or the balancer list. Entries added before the failure stay in the list
            // beside the error flag.
            misaRiaOperationOnProcessSummary.setError(Boolean.TRUE);
            misaRiaOperationOnProcessSummary.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(th));
        }

        // The summary is returned in the normal, empty and error cases alike, so callers must
        // check its flags and entries rather than expect an exception.
        return(T)misaRiaOperationOnProcessSummary;
    }


}
