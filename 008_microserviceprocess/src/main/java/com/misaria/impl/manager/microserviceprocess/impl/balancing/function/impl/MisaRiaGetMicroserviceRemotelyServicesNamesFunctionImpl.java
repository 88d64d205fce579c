/*
 * Asks a running microservice, over its transmission port, for the set of remote bean names it
 * reports, for use by the balancing process manager. The constructor builds one command forwarder
 * on the default socket factory and fixes its serializer. doFunction then looks up the
 * microservice's connection details in the shared load balancer, sends a GET_REMOTELY_BEAN_NAMES
 * command and hands back the set from the reply. A microservice the balancer has no connection
 * details for yields an empty set, while a forwarding failure surfaces as an
 * IllegalStateException.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.out.MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut;
import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;
import com.misaria.entrypoint.command.forwarder.exception.MisaRiaEntryPointCommandForwarderException;
import com.misaria.entrypoint.command.forwarder.transmission.microservice.MisaRiaMicroserviceTransmissionEntryPointCommandForwarder;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.base.MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction;
import com.misaria.impl.serialize.java.MisaRiaJavaSerializerImpl;
import com.misaria.impl.util.communication.factory.socket.impl.defaults.MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.HashSet;
import java.util.Map;

public class MisaRiaGetMicroserviceRemotelyServicesNamesFunctionImpl
        extends
        MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {
    /**
     * Created once in the constructor and reused by every doFunction call; address, port and
     * timeouts are passed per call, so one forwarder can reach any microservice name.
     */
    private MisaRiaMicroserviceTransmissionEntryPointCommandForwarder misaRiaMicroserviceTransmissionEntryPointCommandForwarder;

    public MisaRiaGetMicroserviceRemotelyServicesNamesFunctionImpl(
            Map<String, MisaRiaJVMProcessConfiguration>
                    localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail>
            processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper
            misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer,
            MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode,
            Integer externalHealthCheckPeriod
    ) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper,
                misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode,
                externalHealthCheckPeriod
        );
        misaRiaMicroserviceTransmissionEntryPointCommandForwarder =
                new MisaRiaMicroserviceTransmissionEntryPointCommandForwarder(
                        MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl.getInstance()
                );
        // Commands are serialized with the Java serializer singleton, not the misaRiaSerializer
        // passed to the constructor; the receiving side must read the same format.
        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.setMisaRiaSerializer(
                MisaRiaJavaSerializerImpl.getInstance()
        );
    }

    /**
     * Expects args[0] to be the microservice name as a String; an empty array throws
     * ArrayIndexOutOfBoundsException and a value of another type throws ClassCastException. The
     * result is cast unchecked to T, so the caller must receive it as the set type the reply
     * carries, or the failure appears only where the caller uses the value.
     */
    @Override
    public <T> T doFunction(
            Object[] args
    ) {
        //get remotely services names from microservice
        String microserviceName = (String) args[0];
        // Connection details are looked up in the load balancer by microservice name, and a null
        // result is treated below as nothing to ask.
        MisaRiaBalancerConnectionToServerConfiguration misaRiaBalancerConnectionToServerConfiguration =
                this.misaRiaBaseLoadBalancer.getMisaRiaBalancerToMicroserviceConnectionDetails(
                        microserviceName
                );
        // An unknown microservice is not an error here: the caller gets a new empty HashSet,
        // whereas the system-properties function throws for the same case.
        if( misaRiaBalancerConnectionToServerConfiguration == null){
            return (T) new HashSet<>( );
        }
        // Address, transmission port and both millisecond timeouts all come from the same
        // configuration object, so the request goes wherever the balancer currently points for
        // this name.
        String ip = misaRiaBalancerConnectionToServerConfiguration.getAddress( );
        int transmissionPort =
                misaRiaBalancerConnectionToServerConfiguration.getTransmissionPort( );
        int connectionTimeout =
                misaRiaBalancerConnectionToServerConfiguration.getConnectionTimeoutInMilliseconds( );
        int readTimeout =
                misaRiaBalancerConnectionToServerConfiguration.getReadTimeoutInMilliseconds( );
        MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn misaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn
                =
                new MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn( );
        // Only the doOperation flag is set on the request before it is sent.
        misaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn.setDoOperation(
                Boolean.TRUE
        );
        try {
            MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut
                    misaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut =
                    (MisaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut) this.misaRiaMicroserviceTransmissionEntryPointCommandForwarder
                            .forwardCommand(
                    MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.GET_REMOTELY_BEAN_NAMES,
                    misaRiaMicroserviceTransmissionGetRemotelyBeanNamesIn, ip, transmissionPort, connectionTimeout,
                    readTimeout, new PrintStreamFunction( ) {
                        // Lines the forwarder prints through this callback are discarded, so
                        // nothing about the exchange is shown or logged here.
                        @Override
                        public void println(
                                String line
                        ) {
                        }
                    }
            );

            // Returns whatever the reply's set getter gives, without copying it here.
            return (T) misaRiaMicroserviceTransmissionGetRemotelyBeanNamesOut.getRemoteBeanNamesSet( );
        } catch (MisaRiaEntryPointCommandForwarderException e) {
            // Forwarder failures are rethrown unchecked, with the microservice name in the message
            // and the original exception as cause; other runtime exceptions from forwardCommand,
            // such as a failed cast of the reply, pass through unwrapped.
            throw new IllegalStateException(
                    "an error occurred during getting information about remotely services names from microservice:"
                            + microserviceName + " caused by:",
                    e
            );
        }
    }
}
