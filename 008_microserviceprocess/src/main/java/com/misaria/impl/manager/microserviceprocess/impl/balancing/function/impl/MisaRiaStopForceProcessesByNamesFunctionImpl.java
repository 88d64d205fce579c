/*
 * Detaches named microservice processes from the process manager's load balancer without waiting
 * afterwards. For each name passed in, doFunction looks up the runtime detail in the processMap
 * inherited from the base function. It builds a localhost connection configuration from that
 * detail's three ports, hands it with the name to the load balancer's removal method, and reports
 * the outcome on the caller's PrintStream. Unlike the non-force stop function, it makes no wait
 * call after removal, so it returns as soon as every name has been handled.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.base.MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.PrintStream;
import java.util.Map;

public class MisaRiaStopForceProcessesByNamesFunctionImpl extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction
{

    /**
     * Takes the same parameters in the same order as the base constructor, which the reflective
     * producer relies on to create this class.
     */
    public MisaRiaStopForceProcessesByNamesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod)
    {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    }

    @Override
    public <T> T doFunction(Object[] args)
    {
        // args must hold at least two elements, a PrintStream at index 0 and a String array at
        // index 1; other types fail here with ClassCastException before any name is handled.
        final PrintStream printStream = (PrintStream) args[0];
        final String[] processesNames = (String[]) args[1];

        // A null name array is a no-op: nothing is removed or printed, and null is returned.
        if (processesNames != null)
        {
            for (String processName : processesNames)
            {
                final MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = processMap.get(processName);

                // A name with no runtime detail does not stop the loop; it is reported in the else
                // branch and the next name is handled.
                if (misaRiaOSProcessAsMicroserviceRuntimeDetail != null)
                {
                    final MisaRiaBalancerConnectionToServerConfiguration misaRiaMicroserviceConnectionDetails = new MisaRiaBalancerConnectionToServerConfiguration();
                    misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
                    misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
                    misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
                    // Only the ports come from the runtime detail, and the service port fills the
                    // Jlrmc port slot; the address is fixed to localhost, so the configuration
                    // always describes a process on this machine.
                    misaRiaMicroserviceConnectionDetails.setAddress("localhost");

                    misaRiaBaseLoadBalancer.removeConfigurationWithRemovingFromServiceRepository(processName, misaRiaMicroserviceConnectionDetails);

                    printStream.println("removed configuration for process:" + processName + " from process manager load balancer");
                } else
                {
                    printStream.println("can not find configuration microservice configuration from microservice map for microservice:" + processName);
                }

            }
        }
        // Always returns null, whatever type T the caller expects; results are only visible as
        // printed lines.
        return null;
    }

}
