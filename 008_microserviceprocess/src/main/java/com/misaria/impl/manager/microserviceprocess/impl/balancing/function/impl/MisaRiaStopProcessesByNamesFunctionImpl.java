/*
 * Detaches named microservice processes from the process manager's load balancer and then waits on
 * each one before moving to the next name. For each name, doFunction reads the runtime detail from
 * the inherited processMap, builds a localhost connection configuration from its ports and asks
 * the load balancer to remove it. It then calls MisaRiaFunctionUtil.waitMicroserviceByType with
 * that process's JVM configuration and prints a line on the caller's PrintStream. Names are
 * handled strictly in array order, so the total run time grows with every name that is found.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.base.MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.util.MisaRiaFunctionUtil;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.PrintStream;
import java.util.Map;

public class MisaRiaStopProcessesByNamesFunctionImpl extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction
{

    public MisaRiaStopProcessesByNamesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod)
    {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    }

    @Override
    public <T> T doFunction(Object[] args)
    {
        // args must hold at least two elements, a PrintStream at index 0 and a String array at
        // index 1; wrong types fail here with ClassCastException.
        final PrintStream printStream = (PrintStream) args[0];
        final String[] processesNames = (String[]) args[1];

        // A null name array is a no-op that prints nothing and returns null.
        if (processesNames != null)
        {
            for (String processName : processesNames)
            {
                final MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = processMap.get(processName);

                if (misaRiaOSProcessAsMicroserviceRuntimeDetail != null)
                {
                    final MisaRiaBalancerConnectionToServerConfiguration misaRiaMicroserviceConnectionDetails = new MisaRiaBalancerConnectionToServerConfiguration();
                    // The runtime detail's service port fills the Jlrmc port slot, while the queue
                    // and transmission ports map one to one.
                    misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
                    misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
                    misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
                    misaRiaMicroserviceConnectionDetails.setAddress("localhost");

                    // Removal is requested before the wait, so the wait below starts only after
                    // the load balancer has been given this name.
                    misaRiaBaseLoadBalancer.removeConfigurationWithRemovingFromServiceRepository(processName, misaRiaMicroserviceConnectionDetails);

                    // The JVM configuration comes from jvmProcessConfigurationMap rather than
                    // processMap, and the second argument is three health-check periods; with
                    // externalHealthCheckPeriod 5 it is 15. The Integer is unboxed here, so it
                    // must be non-null whenever a name is found.
                    MisaRiaFunctionUtil.waitMicroserviceByType(jvmProcessConfigurationMap.get(processName), externalHealthCheckPeriod * 3, printStream);

                    // The success line is printed only after the wait call has returned.
                    printStream.println("removed configuration for process:" + processName + " from process manager load balancer");
                } else
                {
                    printStream.println("can not find configuration microservice configuration from microservice map for microservice:" + processName);
                }

            }
        }
        // Always returns null; the outcome is reported only through the printed lines.
        return null;
    }


}
