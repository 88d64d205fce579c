/*
 * Removes only the named processes from the load balancer and reports each outcome on a
 * PrintStream. Here args[0] is the stream and args[1] the name array, the reverse of the
 * start-by-names function. A name found in the process map yields a details object holding only
 * the ports and "localhost", a removal call and a confirmation line. A name not found yields a
 * "can not find" line instead. A null array does nothing and prints nothing.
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

public class MisaRiaStopForceProcessesByNamesFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {

    public MisaRiaStopForceProcessesByNamesFunctionImpl(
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
        // Swapping the two arguments raises ClassCastException on the first cast.
        PrintStream printStream = (PrintStream) args[0];
        String[] processesNames = (String[]) args[1];

        // Unlike start-by-names, a null array produces no message.
        if (processesNames != null) {
            for (String processName : processesNames) {
                // The process map alone decides whether a name is known. The JVM configuration map
                // is never read.
                MisaRiaOSProcessAsMicroserviceRuntimeDetails misaRiaOSProcessAsMicroserviceRuntimeDetails = processMap.get(processName);
                if (misaRiaOSProcessAsMicroserviceRuntimeDetails != null) {
                    // As in the stop-all functions, only identifying fields are set: the service
                    // port goes into the Jlrmc field, the queue and transmission ports are copied,
                    // and the address is the fixed loopback host.
                    MisaRiaBalancerToServerConnectionDetails misaRiaMicroserviceConnectionDetails = new MisaRiaBalancerToServerConnectionDetails();
                    misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort());
                    misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getQueuePort());
                    misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort());
                    misaRiaMicroserviceConnectionDetails.setAddress("localhost");

                    misaRiaBaseLoadLoadBalancer.removeConfigurationWithRemovingFromAvailableRepositoryLocalMicroservice(processName,
                            misaRiaMicroserviceConnectionDetails);
                    printStream.println("removing microservice:" + processName
                            + " from microservice manager load balancer");
                } else {
                    // For example, names {"a","x"} with only "a" mapped gives a removal line for
                    // "a" and this line for "x". Processing continues after an unknown name.
                    printStream.println("can not find jvm microservice configuration from microservice map for microservice:" + processName);
                }
            }
        }

        // The method returns null for any T.
        return null;
    }
}
