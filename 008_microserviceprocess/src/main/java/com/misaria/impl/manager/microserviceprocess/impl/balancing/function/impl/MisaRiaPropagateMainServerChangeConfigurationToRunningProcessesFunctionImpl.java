/*
 * Pushes the main server name and main server in zone configurations from the system container
 * singleton to each local microservice the load balancer reports as available, then has each one
 * update the main servers settings in its registered load balancers. doFunction reads those values
 * once and gets the list of microservice names. For each name it looks up connection details from
 * the load balancer and sends three commands in a fixed order through one shared forwarder. The
 * outcome is collected in a summary with one status detail per microservice, plus empty or error
 * flags for the whole call. Failures never propagate to the caller; they are recorded in the
 * summary instead.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;
import com.misaria.entrypoint.command.forwarder.transmission.microservice.MisaRiaMicroserviceTransmissionEntryPointCommandForwarder;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.base.MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction;
import com.misaria.impl.serialize.java.MisaRiaJavaSerializerImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.factory.socket.impl.defaults.MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.MisaRiaOperationOnMicroserviceSummary;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Relies on the base class for the process map and load balancer fields that doFunction reads as
 * processMap and misaRiaBaseLoadBalancer.
 */
public class MisaRiaPropagateMainServerChangeConfigurationToRunningProcessesFunctionImpl extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {

    /**
     * One forwarder per function instance, built on the default socket factory singleton, reused
     * for every command sent to every microservice; its serializer is only set in the constructor,
     * so it must not be used before construction finishes.
     */
    private MisaRiaMicroserviceTransmissionEntryPointCommandForwarder misaRiaMicroserviceTransmissionEntryPointCommandForwarder
        = new MisaRiaMicroserviceTransmissionEntryPointCommandForwarder(
                MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl.getInstance()
    );

    /**
     * Hands every collaborator to the base class unchanged, then configures the shared forwarder.
     */
    public MisaRiaPropagateMainServerChangeConfigurationToRunningProcessesFunctionImpl(
            Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap,
            Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap,
            MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer,
            MisaRiaProcessHelper misaRiaProcessInitManagerHelper,
            MisaRiaLogger misaRiaLogger,
            MisaRiaSerializer misaRiaSerializer,
            MisaRiaLockManager misaRiaLockManager,
            Boolean isSilentErrorMessageMode,
            Boolean isSilentStackTraceMode,
            Integer externalHealthCheckPeriod
    ) {
        super(
                localServerProcessConfigurationMap,
                processMap,
                misaRiaBaseLoadBalancer,
                misaRiaProcessInitManagerHelper,
                misaRiaLogger,
                misaRiaSerializer,
                misaRiaLockManager,
                isSilentErrorMessageMode,
                isSilentStackTraceMode,
                externalHealthCheckPeriod
        );
        // The forwarder always serializes with the Java serializer instance, not with the
        // misaRiaSerializer passed to this constructor.
        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.setMisaRiaSerializer(
                MisaRiaJavaSerializerImpl.getInstance()
        );
    }

    /**
     * The args array is not read. Any Throwable is turned into summary fields rather than thrown,
     * so callers must inspect the executed correctly flags and the summary's empty and error flags
     * to learn what happened.
     */
    @Override
    /**
     * Sends the main server name and main server in zone configurations held by
     * the system container to every available local microservice and asks each
     * of them to update the main servers settings in its registered load balancers.
     *
     * returns operation summary with one status detail per microservice
     */
    public <T> T doFunction(Object[] args) {

        // Created before the outer try so every exit path, including the early return and the
        // outer catch, returns the same summary object.
        MisaRiaOperationOnMicroserviceSummary misaRiaOperationOnProcessSummary
                = new MisaRiaOperationOnMicroserviceSummary();

        // Attached to the summary before any work starts; if the outer catch or early return is
        // reached, the summary still carries this list, possibly empty.
        List<MisaRiaOperationOnMicroserviceStatusDetail> returnMisaRiaOperationOnProcessStatusDetailList
                = new ArrayList<>();

        misaRiaOperationOnProcessSummary.setMisaRiaOperationOnProcessStatusDetailsList(
                returnMisaRiaOperationOnProcessStatusDetailList
        );

        // This outer try covers only failures outside the per-microservice try, such as reading
        // the system container or asking the load balancer for names.
        try {


            // The name and zone configurations are read once here, so every microservice in this
            // call receives the same values even if the container changes while the loop runs.
            MisaRiaSystemContainer misaRiaSystemContainer
                    = MisaRiaSystemContainer.getInstance();

            String mainServerName
                    = misaRiaSystemContainer.getMainServerName();

            MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations
                    = misaRiaSystemContainer.getMisaRiaMainServerInZoneConfigurations();

            // Fetched before the process map check, so this lookup runs and can fail into the
            // outer catch even when no processes are started.
            List<String> availableMicroservices
                    = misaRiaBaseLoadBalancer.getAvailableLocalMicroservicesNames();

            // With no started processes the summary goes back with an empty detail list and with
            // neither the empty nor the error flag set, unlike the no available microservices case
            // below.
            if (this.processMap.size() <= 0) {

                /**
                 * Return if is not there any microservices started
                 */
                return (T) misaRiaOperationOnProcessSummary;
            }

            // A null list and an empty list are handled alike: both go to the else branch that
            // marks the summary empty.
            if (availableMicroservices != null
                    && availableMicroservices.size() > 0) {

                /**
                 * If is there at least one available microservice (by process manager
                 * load balancer microservices repository check)
                 */

                for (String microserviceName : availableMicroservices) {

                    /**
                     * Init operation on microservice summary
                     */
                    MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail
                            = new MisaRiaOperationOnMicroserviceStatusDetail();

                    // The name is set and the detail added before the inner try, so a microservice
                    // whose commands fail still appears in the list, identified by name.
                    misaRiaOperationOnProcessStatusDetail.setName(microserviceName);

                    returnMisaRiaOperationOnProcessStatusDetailList.add(misaRiaOperationOnProcessStatusDetail);

                    try {

                        /**
                         * Get microservice balancer connection properties detail
                         */
                        MisaRiaBalancerConnectionToServerConfiguration misaRiaBalancerConnectionToServerConfiguration
                                = misaRiaBaseLoadBalancer.getMisaRiaBalancerToMicroserviceConnectionDetails(microserviceName);

                        // Throwing here rather than skipping routes a missing connection entry
                        // into the inner catch, so this microservice is recorded as failed and the
                        // loop continues with the next name.
                        if (misaRiaBalancerConnectionToServerConfiguration == null) {

                            throw new IllegalStateException(
                                    "can not find connection details to connect with microservice:"
                                            + microserviceName
                            );

                        }

                        /**
                         * Extract connection details
                         */

                        String ip
                                = misaRiaBalancerConnectionToServerConfiguration.getAddress();

                        // Port and both timeouts come from the same connection entry and are
                        // reused unchanged for all three commands sent to this microservice; the
                        // timeout getters are in milliseconds per their names.
                        int transmissionPort
                                = misaRiaBalancerConnectionToServerConfiguration.getTransmissionPort();

                        int connectionTimeout
                                = misaRiaBalancerConnectionToServerConfiguration.getConnectionTimeoutInMilliseconds();

                        int readTimeout
                                = misaRiaBalancerConnectionToServerConfiguration.getReadTimeoutInMilliseconds();

                        /* //////////
                         * Send commands and required attachments
                         */


                        /* //////////
                         * UPDATE_MAIN_SERVER_NAME_ON_SYSTEM_CONTAINER
                         */

                        MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn misaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn
                                = new MisaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn();

                        // Commands go one at a time in this order: name, zone configurations, then
                        // the settings update. If one throws, the remaining commands for this
                        // microservice are skipped, and commands already sent are not undone.
                        misaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn.setMainServerName(
                                mainServerName
                        );

                        /**
                         * Use transmission interface to send one command by one to
                         * microservices
                         */
                        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.forwardCommand(
                                MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.UPDATE_MAIN_SERVER_NAME_ON_SYSTEM_CONTAINER,
                                misaRiaMicroserviceTransmissionUpdateMainServerNameOnSystemContainerIn,
                                ip,
                                transmissionPort,
                                connectionTimeout,
                                readTimeout,
                                new PrintStreamFunction() {
                                    // Output lines the forwarder passes to this callback are
                                    // discarded, so nothing from this exchange is logged; the same
                                    // holds for the two later commands.
                                    @Override
                                    public void println(String line) {

                                    }
                                }
                        );


                        /* //////////
                         * UPDATE_MAIN_SERVER_IN_ZONE_CONFIGURATIONS_ON_SYSTEM_CONTAINER
                         */

                        MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn misaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn
                                = new MisaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn();

                        // The same array read from the container before the loop is passed to
                        // every microservice in this call.
                        misaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn.setMisaRiaMainServerInZoneConfigurations(
                                misaRiaMainServerInZoneConfigurations
                        );

                        /**
                         * Use transmission interface to send one command by one to
                         * microservices
                         */
                        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.forwardCommand(
                                MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.UPDATE_MAIN_SERVER_IN_ZONE_CONFIGURATIONS_ON_SYSTEM_CONTAINER,
                                misaRiaMicroserviceTransmissionUpdateMainServerInZoneConfigurationsOnSystemContainerIn,
                                ip,
                                transmissionPort,
                                connectionTimeout,
                                readTimeout,
                                new PrintStreamFunction() {
                                    // Discards forwarder output lines, as for the first command.
                                    @Override
                                    public void println(String line) {

                                    }
                                }
                        );

                        /* //////////
                         * UPDATE_MAIN_SERVERS_SETTINGS_IN_REGISTERED_LOAD_BALANCERS
                         */

                        MisaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn misaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn
                                = new MisaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn();

                        /**
                         * Required attachment
                         */
                        misaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn.setDoOperation(
                                Boolean.TRUE
                        );

                        /**
                         * Use transmission interface to send one command by one to
                         * microservices
                         */
                        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.forwardCommand(
                                MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.UPDATE_MAIN_SERVERS_SETTINGS_IN_REGISTERED_LOAD_BALANCERS,
                                misaRiaMicroserviceTransmissionUpdateMainServersSettingsIntoRegisteredLoadBalancersIn,
                                ip,
                                transmissionPort,
                                connectionTimeout,
                                readTimeout,
                                new PrintStreamFunction() {
                                    // Discards forwarder output lines, as for the first two
                                    // commands.
                                    @Override
                                    public void println(String line) {

                                    }
                                }
                        );

                        // Reached only when all three forwardCommand calls returned without
                        // throwing for this microservice.
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(
                                Boolean.TRUE
                        );

                    } catch (Throwable th) {

                        // Any Throwable, including Errors, from the lookup or any of the three
                        // commands lands here and marks only this microservice as failed.
                        misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(
                                Boolean.FALSE
                        );

                        // The message is the same for every failure; the specific cause is kept
                        // only in the throwable string set next.
                        misaRiaOperationOnProcessStatusDetail.setErrorMessage(
                                "an error occurred during propagate main server change configuration to running processes"
                        );

                        // Stores the full throwable as text so the caller can see which lookup or
                        // command failed without receiving the exception itself.
                        misaRiaOperationOnProcessStatusDetail.setThrowableAsString(
                                MisaRiaUtil.getStringFromThrowable(th)
                        );

                    }

                }

            } else {


                // The empty case is not an error: the error flag stays unset and the detail list
                // stays empty, with the reason text as the only explanation.
                misaRiaOperationOnProcessSummary.setEmpty(
                        Boolean.TRUE
                );

                // The reason covers both the normal case of no started microservices and the case
                // where started ones are unreachable through the load balancer repository.
                misaRiaOperationOnProcessSummary.setEmptyReason(
                        "there is no available microservices now in process manager load balancer microservices repository, "+
                                "so main server configuration was not send to any microservices, that case in normally "+
                                "when all microservices are stopped or not started but is undesirable when some or all "+
                                "started microservices are unavailable - so try restart them all"

                );

            }


        } catch (Throwable th) {

            // Reached by failures before or outside the loop, so the detail list holds only the
            // entries added before the failure, often none.
            misaRiaOperationOnProcessSummary.setError(
                    Boolean.TRUE
            );

            // Stores the outer throwable as text on the summary itself, separate from any
            // per-microservice throwable strings in the detail list.
            misaRiaOperationOnProcessSummary.setThrowableAsString(
                    MisaRiaUtil.getStringFromThrowable(th)
            );

        }

        // Unchecked cast: the caller must expect a MisaRiaOperationOnMicroserviceSummary as T.
        return (T) misaRiaOperationOnProcessSummary;
    }
}
