/*
 * Removes each named microservice from the manager's load balancer and reports each step on a
 * print stream supplied by the caller. doFunction reads the stream and the name array from its
 * argument array. It looks each name up in the shared processMap inherited from the base function.
 * For every hit it passes the name, plus connection details rebuilt from that runtime record, to
 * the balancer. Names with no runtime record are reported and skipped, and the method always
 * returns null.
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

public class MisaRiaStopProcessesByNamesFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {

    public MisaRiaStopProcessesByNamesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap,
                                                  Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap,
                                                  MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                                  MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper,
                                                  MisaRiaLogger misaRiaLogger,
                                                  MisaRiaSerializer misaRiaSerializer,
                                                  Boolean isSilentErrorMessageMode,
                                                  Boolean isSilentStackTraceMode) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    @Override
    public <T> T doFunction(Object[] args) {
        // args must hold a PrintStream at index 0 and a String array or null at index 1. Other
        // types fail with ClassCastException at these casts, and an array shorter than two fails
        // with ArrayIndexOutOfBoundsException.
        PrintStream printStream = (PrintStream) args[0];
        String[] processesNames = (String[]) args[1];
        String processName;
        //removing processes from load balancer
        if (processesNames != null) {
            for (int i = 0, length = processesNames.length; i < length; i++) {
                processName = processesNames[i];
                MisaRiaOSProcessAsMicroserviceRuntimeDetails misaRiaOSProcessAsMicroserviceRuntimeDetails = processMap.get(processName);
                if (misaRiaOSProcessAsMicroserviceRuntimeDetails != null) {
                    // A fresh details object is built for each name from the runtime record's
                    // service, queue and transmission ports, with the fixed address localhost.
                    MisaRiaBalancerToServerConnectionDetails misaRiaMicroserviceConnectionDetails = new MisaRiaBalancerToServerConnectionDetails();
                    misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort());
                    misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getQueuePort());
                    misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort());
                    misaRiaMicroserviceConnectionDetails.setAddress("localhost");
                    // Nothing in this method removes the entry from processMap or ends the OS
                    // process. A name listed twice, such as {"a","a"}, is therefore found both
                    // times and handed to the balancer twice.
                    misaRiaBaseLoadLoadBalancer.removeConfigurationWithRemovingFromAvailableRepositoryLocalMicroservice(processName, misaRiaMicroserviceConnectionDetails);
                    printStream.println("removing microservice:" + processName + " from microservice manager load balancer");
                } else {
                    printStream.println("can not find jvm microservice configuration from microservice map for microservice:" + processName);
                }
            }
        }
        return null;
    }
}
