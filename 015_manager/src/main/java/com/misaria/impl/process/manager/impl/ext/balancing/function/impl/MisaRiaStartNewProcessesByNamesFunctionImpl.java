/*
 * Registers with the load balancer only the processes the caller names, and does not call start()
 * on it. Connection details are built the same way as in the start-all function: ports from the
 * runtime map, timeouts and socket options from the JVM configuration map, and the address fixed
 * to "localhost". args[0] carries the name array and args[1] a PrintStream, which is written to
 * only when the array is null. A name absent from the process map is skipped without output. A
 * name present there but lacking a configuration throws.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base.MisaRiaAbstractBaseFunctionImpl;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerToServerConnectionDetails;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.PrintStream;
import java.util.Map;

public class MisaRiaStartNewProcessesByNamesFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {

    public MisaRiaStartNewProcessesByNamesFunctionImpl(
            Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap,
            Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap,
            MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
            MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper,
            MisaRiaLogger misaRiaLogger,
            MisaRiaSerializer misaRiaSerializer,
            Boolean isSilentErrorMessageMode,
            Boolean isSilentStackTraceMode
    ) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer,
                misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode,
                isSilentStackTraceMode);
    }

    @Override
    public <T> T doFunction(Object[] args) {
        // The argument order is names first, then stream, which is the reverse of the
        // stop-by-names function. A wrong element type raises ClassCastException, and fewer than
        // two elements raise ArrayIndexOutOfBoundsException.
        String[] processesNames = (String[]) args[0];
        PrintStream printStream = (PrintStream) args[1];

        // Only a null array reaches the message below. An empty array loops zero times and prints
        // nothing.
        if (processesNames != null) {
            for (String processName : processesNames) {
                // For example, with names {"a","b"} and only "a" in the process map, "a" is
                // registered and "b" is passed over silently.
                MisaRiaOSProcessAsMicroserviceRuntimeDetails misaRiaOSProcessAsMicroserviceRuntimeDetails = processMap.get(processName);
                if (misaRiaOSProcessAsMicroserviceRuntimeDetails != null) {
                    MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(processName);
                    // The throw happens after any earlier names in the array have already been
                    // registered, and those stay registered.
                    if (misaRiaJVMProcessConfiguration == null) {
                        throw new IllegalStateException("fatal error - JVM microservice configuration for microservice:" + processName + " does not exists");
                    }

                    // A new details object is built for each name. The service port fills the
                    // Jlrmc port, and the remaining fields follow below.
                    MisaRiaBalancerToServerConnectionDetails misaRiaMicroserviceConnectionDetails = new MisaRiaBalancerToServerConnectionDetails();
                    misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort());
                    misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getQueuePort());
                    misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort());
                    // The host is fixed to the loopback name, so only processes on this machine
                    // can be addressed.
                    misaRiaMicroserviceConnectionDetails.setAddress("localhost");
                    // The timeouts, buffer sizes and socket flags are copied from the
                    // configuration.
                    misaRiaMicroserviceConnectionDetails.setExpectedCheckResponseTimeInMillis(misaRiaJVMProcessConfiguration.getExpectedCheckResponseTimeInMillis());
                    misaRiaMicroserviceConnectionDetails.setConnectionTimeoutInMilliseconds(misaRiaJVMProcessConfiguration.getConnectionSocketTimeoutInMillis());
                    misaRiaMicroserviceConnectionDetails.setKeepAlive(misaRiaJVMProcessConfiguration.isKeepAlive());
                    misaRiaMicroserviceConnectionDetails.setOOBInline(misaRiaJVMProcessConfiguration.isOOBInline());
                    misaRiaMicroserviceConnectionDetails.setReuseAddress(misaRiaJVMProcessConfiguration.isReuseAddress());
                    misaRiaMicroserviceConnectionDetails.setReadTimeoutInMilliseconds(misaRiaJVMProcessConfiguration.getReadTimeoutInMillis());
                    misaRiaMicroserviceConnectionDetails.setReceiveBufferSize(misaRiaJVMProcessConfiguration.getReceiveBufferSize());
                    misaRiaMicroserviceConnectionDetails.setSendBufferSize(misaRiaJVMProcessConfiguration.getSendBufferSize());
                    misaRiaMicroserviceConnectionDetails.setSoLinger(misaRiaJVMProcessConfiguration.getSoLinger());
                    misaRiaMicroserviceConnectionDetails.setTcpNoDelay(misaRiaJVMProcessConfiguration.isTcpNoDelay());
                    misaRiaMicroserviceConnectionDetails.setTrafficClass(misaRiaJVMProcessConfiguration.getTrafficClass());

                    // Each name found in both maps produces exactly one call here. A name repeated
                    // in the array produces one call per occurrence.
                    misaRiaBaseLoadLoadBalancer.addOrReplaceConfigurationWithAddingToAvailableRepositoryLocalMicroservice(processName,
                            misaRiaMicroserviceConnectionDetails);
                }
            }
        } else {
            // This is the only place the stream is used. A null stream together with a null name
            // array therefore raises NullPointerException here.
            printStream.println("no any new processes was started");
        }

        return null;
    }
}
