/*
 * Fetches a local microservice's load balancers service repository over the network: the
 * connection details for the named microservice come from the load balancer, a request is sent
 * through a transmission command forwarder, and the map carried by the reply is returned. Each
 * instance owns one forwarder built with the default socket factory, and the constructor gives it
 * the Java serializer before doFunction can be called. Lookup and transport failures are reported
 * as unchecked exceptions, so callers get either a map or an exception.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.out.MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut;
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

public class MisaRiaGetMicroserviceLoadBalancersServiceRepositoryFunctionImpl extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {

    /**
     * Created once per function instance; the field initializer runs after the super call and
     * before the rest of the constructor body, so the serializer set in the constructor applies to
     * this same object.
     */
    private MisaRiaMicroserviceTransmissionEntryPointCommandForwarder misaRiaMicroserviceTransmissionEntryPointCommandForwarder = new MisaRiaMicroserviceTransmissionEntryPointCommandForwarder(MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl.getInstance());

    public MisaRiaGetMicroserviceLoadBalancersServiceRepositoryFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
        // Setting the serializer once here means every forwardCommand call from doFunction uses
        // the Java serializer.
        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.setMisaRiaSerializer(MisaRiaJavaSerializerImpl.getInstance());
    }

    @Override
    public <T> T doFunction(Object[] arguments) {
        // arguments[0] must be the microservice name; a missing or non-String entry fails before
        // any network work.
        String microserviceName = (String) arguments[0];
        MisaRiaBalancerConnectionToServerConfiguration misaRiaBalancerConnectionToServerConfiguration = misaRiaBaseLoadBalancer.getMisaRiaBalancerToMicroserviceConnectionDetails(microserviceName);
        // A null lookup becomes an IllegalArgumentException naming the microservice, so no
        // connection is attempted without details.
        if (misaRiaBalancerConnectionToServerConfiguration == null) {
            throw new IllegalArgumentException("can not find connection configuration to connect with local microservice:" + microserviceName);
        }
        // Address, transmission port and the two timeouts in milliseconds all come from the same
        // configuration object, so the request goes to the endpoint and uses the limits the
        // balancer holds for this microservice.
        String ip = misaRiaBalancerConnectionToServerConfiguration.getAddress();
        int transmissionPort = misaRiaBalancerConnectionToServerConfiguration.getTransmissionPort();
        int connectionTimeout = misaRiaBalancerConnectionToServerConfiguration.getConnectionTimeoutInMilliseconds();
        int readTimeout = misaRiaBalancerConnectionToServerConfiguration.getReadTimeoutInMilliseconds();
        // The request object is created empty; the operation type passed to forwardCommand
        // identifies what is asked for.
        MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryIn misaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryIn = new MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryIn();
        try {
            // The reply is cast to the matching Out type; a different reply type would raise
            // ClassCastException, which the catch below does not cover. The PrintStreamFunction
            // ignores every line, so forwarder output is not shown anywhere.
            MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut misaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut = (MisaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut) misaRiaMicroserviceTransmissionEntryPointCommandForwarder.forwardCommand(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.GET_MICROSERVICE_LOAD_BALANCERS_SERVICE_REPOSITORY, misaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryIn, ip, transmissionPort, connectionTimeout, readTimeout, new PrintStreamFunction() {
                @Override
                public void println(String line) {
                    // forwarder output is discarded
                }
            });
            // The repository map is handed back under an unchecked cast to the caller's T.
            return (T) misaRiaMicroserviceTransmissionGetMicroserviceLoadBalancersServiceRepositoryOut.getRepositoryMap();
        } catch (MisaRiaEntryPointCommandForwarderException e) {
            // Forwarder failures become IllegalStateException carrying the microservice name and
            // the original cause.
            throw new IllegalStateException("an error occurred during getting load balancers service repository from microservice:" + microserviceName + " caused by:", e);
        }
    }
}
