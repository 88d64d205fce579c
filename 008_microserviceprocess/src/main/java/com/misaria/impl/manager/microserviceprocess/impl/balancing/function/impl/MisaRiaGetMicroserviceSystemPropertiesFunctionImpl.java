/*
 * Fetches the system properties of a running microservice by sending it a
 * GET_MICROSERVICE_SYSTEM_PROPERTIES command over its transmission port. The constructor sets up a
 * single command forwarder on the default socket factory. Each doFunction call resolves the
 * target's address, port and timeouts through the shared load balancer, sends a request object and
 * returns the properties from the reply. Both a name the balancer cannot resolve and a failed
 * transmission end in an exception, so callers get no fallback value.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.out.MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut;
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

import java.util.Map;

public class MisaRiaGetMicroserviceSystemPropertiesFunctionImpl
        extends
        MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {

    /**
     * Shared by all doFunction calls on this instance; the target and timeouts are given per call,
     * so one forwarder serves any microservice name.
     */
    private MisaRiaMicroserviceTransmissionEntryPointCommandForwarder misaRiaMicroserviceTransmissionEntryPointCommandForwarder;

    public MisaRiaGetMicroserviceSystemPropertiesFunctionImpl(
            Map<String, MisaRiaJVMProcessConfiguration>
                    localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail>
            processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper
            misaRiaProcessInitManagerHelper,
            MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager,
            Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod
    ) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper,
                misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode,
                externalHealthCheckPeriod
        );
        misaRiaMicroserviceTransmissionEntryPointCommandForwarder =
                new MisaRiaMicroserviceTransmissionEntryPointCommandForwarder(
                        MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl.getInstance()
                );
        // Uses the Java serializer singleton regardless of the misaRiaSerializer argument; both
        // ends of the transmission must agree on it.
        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.setMisaRiaSerializer(
                MisaRiaJavaSerializerImpl.getInstance()
        );
    }

    @Override
    public <T> T doFunction(
            Object[] args
    ) {
        // args[0] must hold the microservice name as a String; further elements are ignored, a
        // missing element throws ArrayIndexOutOfBoundsException and a value of another type throws
        // ClassCastException.
        String microserviceName = (String) args[0];
        //get system properties from microservice
        MisaRiaBalancerConnectionToServerConfiguration misaRiaBalancerConnectionToServerConfiguration =
                misaRiaBaseLoadBalancer.getMisaRiaBalancerToMicroserviceConnectionDetails(
                        microserviceName
                );
        // Unlike the remote-bean-names function, an unresolvable name is an error: an
        // IllegalArgumentException naming the microservice is thrown before any connection is
        // tried.
        if (misaRiaBalancerConnectionToServerConfiguration == null) {
            throw new IllegalArgumentException(
                    "can not find connection configuration to connect with local microservice:" + microserviceName
            );
        }
        // Address, port and both millisecond timeouts are read from the balancer's configuration
        // and passed unchanged to forwardCommand.
        String ip = misaRiaBalancerConnectionToServerConfiguration.getAddress( );
        int transmissionPort =
                misaRiaBalancerConnectionToServerConfiguration.getTransmissionPort( );
        int connectionTimeout =
                misaRiaBalancerConnectionToServerConfiguration.getConnectionTimeoutInMilliseconds( );
        int readTimeout =
                misaRiaBalancerConnectionToServerConfiguration.getReadTimeoutInMilliseconds( );
        // No field is set on the request; the operation type passed beside it in forwardCommand
        // names the command to run.
        MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn
                misaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn =
                new MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn( );
        try {
            // The reply is cast to the system-properties output type; a reply of another type
            // throws ClassCastException, which the catch below does not wrap.
            MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut
                    misaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut
                    =
                    (MisaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut)
                            this.misaRiaMicroserviceTransmissionEntryPointCommandForwarder.forwardCommand(
                    MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.GET_MICROSERVICE_SYSTEM_PROPERTIES,
                    misaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesIn, ip, transmissionPort,
                    connectionTimeout, readTimeout, new PrintStreamFunction( ) {
                        // Output lines offered by the forwarder through this callback are dropped.
                        @Override
                        public void println(
                                String line
                        ) {
                        }
                    }
            );

            // Whatever getProperties returns is passed back and cast unchecked to T, so the
            // caller's declared type must match the properties object, or the cast fails where the
            // caller uses it.
            return (T) misaRiaMicroserviceTransmissionGetMicroserviceSystemPropertiesOut.getProperties( );
        } catch (MisaRiaEntryPointCommandForwarderException e) {
            // Only MisaRiaEntryPointCommandForwarderException is wrapped, as an
            // IllegalStateException that keeps it as cause and puts the microservice name in the
            // message.
            throw new IllegalStateException(
                    "an error occurred during getting system properties from microservice:" + microserviceName
                            + " caused by:", e
            );
        }
    }
}
