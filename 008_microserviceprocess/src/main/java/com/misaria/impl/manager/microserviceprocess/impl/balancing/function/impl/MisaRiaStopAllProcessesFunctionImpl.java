/*
 * Deregisters every process in the shared process map from the load balancer, one at a time, and
 * waits after each removal before going on. Each removal is keyed by the process name together
 * with a connection configuration that holds only the runtime ports and the address localhost. The
 * wait is delegated to a utility that receives the process's JVM configuration, three health-check
 * periods and the print stream taken from args[0].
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
import java.util.Set;

public class MisaRiaStopAllProcessesFunctionImpl
        extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {
    public MisaRiaStopAllProcessesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    }

    @Override
    public <T> T doFunction(Object[] args) {
        PrintStream printStream = (PrintStream) args[0];
        Set<Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail>> processSet = processMap.entrySet();
        for (Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> entry : processSet) {
            String processName = entry.getKey();
            MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = entry.getValue();
            // Only the ports and the address are filled in; the socket settings that the start
            // functions copy from the JVM configuration are left unset here.
            MisaRiaBalancerConnectionToServerConfiguration misaRiaMicroserviceConnectionDetails = new MisaRiaBalancerConnectionToServerConfiguration();
            misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
            misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
            misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
            misaRiaMicroserviceConnectionDetails.setAddress("localhost");
            misaRiaBaseLoadBalancer.removeConfigurationWithRemovingFromServiceRepository(processName, misaRiaMicroserviceConnectionDetails);
            // The wait bound is three times the external health-check period, in whatever unit the
            // utility uses; for example, a period of 10 gives 30. A process without a JVM
            // configuration yields null from the lookup, and that null is passed on as it is.
            // Because each wait runs inside the loop, the total time grows with the number of
            // processes.
            MisaRiaFunctionUtil.waitMicroserviceByType(jvmProcessConfigurationMap.get(processName), this.externalHealthCheckPeriod * 3, printStream);
            // The message is printed after the wait, so it shows that both the removal and the
            // wait for this process have finished.
            printStream.println("removed configuration for process:" + processName + " from process manager load balancer");
        }
        return null;
    }
}
