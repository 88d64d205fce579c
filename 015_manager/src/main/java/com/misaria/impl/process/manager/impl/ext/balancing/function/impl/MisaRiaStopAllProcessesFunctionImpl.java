/*
 * Removes every process in the inherited process map from the load balancer and prints one line
 * per process to the PrintStream passed in args[0]. Each removal call receives a details object
 * holding only the three ports and the fixed "localhost" address. The JVM configuration map is
 * never consulted. No stop call is made on the balancer itself, and the method returns null.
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
import java.util.Set;

public class MisaRiaStopAllProcessesFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {

    public MisaRiaStopAllProcessesFunctionImpl(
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
        // The stream is the only argument read. If it is null and the map is not empty, the first
        // println below throws after the first removal.
        PrintStream printStream = (PrintStream) args[0];
        Set<Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails>> processSet = processMap.entrySet();
        // The loop follows the map's iteration order and visits every entry, whether or not it was
        // ever registered.
        for (Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> entry : processSet) {
            String processName = entry.getKey();
            MisaRiaOSProcessAsMicroserviceRuntimeDetails misaRiaOSProcessAsMicroserviceRuntimeDetails = entry.getValue();

            // Only the identifying fields are filled in: the service port goes into the Jlrmc
            // field, along with the queue port, the transmission port and the address. No timeouts
            // or socket options are set.
            MisaRiaBalancerToServerConnectionDetails misaRiaMicroserviceConnectionDetails = new MisaRiaBalancerToServerConnectionDetails();
            misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort());
            misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getQueuePort());
            misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort());
            misaRiaMicroserviceConnectionDetails.setAddress("localhost");

            // Removal comes before the message, so a line is printed only after the call returns.
            // If the call throws, that process is not reported.
            misaRiaBaseLoadLoadBalancer.removeConfigurationWithRemovingFromAvailableRepositoryLocalMicroservice(processName,
                    misaRiaMicroserviceConnectionDetails);
            printStream.println("removing microservice:" + processName + " from microservice manager load balancer");
        }

        return null;
    }
}
