/*
 * Asks one running microservice, over its transmission connection, for the names of the services
 * it exposes remotely, and returns them as a set. The balancer supplies the microservice's
 * address, port and timeouts. A request flagged to run is forwarded as a GET_REMOTELY_BEAN_NAMES
 * command. A microservice the balancer has no connection details for gives an empty set rather
 * than an error, while a failed exchange is rethrown as IllegalStateException.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaGetRemotelyBeanNamesIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.out.MisaRiaGetRemotelyBeanNamesOut;
import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;
import com.misaria.entrypoint.command.forwarder.exception.MisaRiaEntryPointCommandForwarderException;
import com.misaria.entrypoint.command.forwarder.transmission.microservice.MisaRiaMicroserviceTransmissionEntryPointCommandForwarder;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base.MisaRiaAbstractBaseFunctionImpl;
import com.misaria.impl.serialize.java.MisaRiaJavaSerializerImpl;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerToServerConnectionDetails;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.HashSet;
import java.util.Map;

public class MisaRiaGetMicroserviceRemotelyServicesNamesFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {
    /**
     * Each function object owns its own forwarder. The instance initializer below sets the
     * forwarder's serializer to the Java serializer singleton, after super() returns. The
     * serializer passed to the constructor is given only to the base class and is not used for
     * this forwarder.
     */
    private MisaRiaMicroserviceTransmissionEntryPointCommandForwarder misaRiaMicroserviceTransmissionEntryPointCommandForwarder = new MisaRiaMicroserviceTransmissionEntryPointCommandForwarder();

    {
        misaRiaMicroserviceTransmissionEntryPointCommandForwarder.setMisaRiaSerializer(MisaRiaJavaSerializerImpl.getInstance());
    }

    public MisaRiaGetMicroserviceRemotelyServicesNamesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap, MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                                                  MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode) {
        super(jvmProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    @Override
    public <T> T doFunction(Object[] args) {
        // The first argument must be the microservice name as a String. Missing or non-String
        // values throw before any lookup is made.
        String microserviceName = (String) args[0];
        MisaRiaBalancerToServerConnectionDetails misaRiaBalancerToServerConnectionDetails = misaRiaBaseLoadLoadBalancer.getMisaRiaBalancerToMicroserviceConnectionDetails(microserviceName);
        // No connection details means the balancer does not know this microservice. The caller
        // then gets an empty HashSet, so an unknown name and a microservice that exposes nothing
        // look the same.
        if (misaRiaBalancerToServerConnectionDetails == null) {
            return (T) new HashSet<String>();
        }
        // Address, port and both timeouts (in milliseconds) all come from the same details object
        // and are passed unchanged to the forwarder.
        String ip = misaRiaBalancerToServerConnectionDetails.getAddress();
        int transmissionPort = misaRiaBalancerToServerConnectionDetails.getTransmissionPort();
        int connectionTimeout = misaRiaBalancerToServerConnectionDetails.getConnectionTimeoutInMilliseconds();
        int readTimeout = misaRiaBalancerToServerConnectionDetails.getReadTimeoutInMilliseconds();
        MisaRiaGetRemotelyBeanNamesIn misaRiaGetRemotelyBeanNamesIn = new MisaRiaGetRemotelyBeanNamesIn();
        // The request carries no data besides this flag, which is set to TRUE before forwarding.
        misaRiaGetRemotelyBeanNamesIn.setDoOperation(Boolean.TRUE);
        try {
            // The output callback discards every line, so the forwarder's progress messages are
            // dropped. The response is cast to the bean-names output type that matches the
            // operation type sent.
            MisaRiaGetRemotelyBeanNamesOut misaRiaGetRemotelyBeanNamesOut = (MisaRiaGetRemotelyBeanNamesOut) misaRiaMicroserviceTransmissionEntryPointCommandForwarder.forwardCommand(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.GET_REMOTELY_BEAN_NAMES, misaRiaGetRemotelyBeanNamesIn, ip, transmissionPort, connectionTimeout, readTimeout, new PrintStreamFunction() {
                @Override
                public void println(String line) {

                }
            });
            return (T) misaRiaGetRemotelyBeanNamesOut.getRemoteBeanNamesSet();
        } catch (MisaRiaEntryPointCommandForwarderException misaRiaEntryPointCommandForwarderException) {
            // Only the forwarder's checked exception is caught. It is rethrown unchecked, with the
            // microservice name in the message and the original kept as the cause.
            throw new IllegalStateException("an error occurred during getting information about remotely services names from microservice:" + microserviceName + " caused by:", misaRiaEntryPointCommandForwarderException);
        }
    }
}
