/*
 * Deregisters every process in the shared process map from the load balancer without waiting
 * between removals. For each entry, a connection configuration is built from the runtime detail's
 * service, queue and transmission ports with the address localhost. It is passed with the process
 * name to the balancer's removal, and each removal is confirmed on the print stream taken from
 * args[0]. The only difference from the plain stop-all function is the missing per-process wait,
 * so this one ends as soon as the last removal returns.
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
import java.util.Set;

public class MisaRiaStopForceAllProcessesFunctionImpl
        extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {

    public MisaRiaStopForceAllProcessesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    }

    @Override
    public <T> T doFunction(Object[] args) {
        PrintStream printStream = (PrintStream) args[0];
        // The process map is only read here, so its entries are still present after every process
        // has been deregistered from the balancer.
        Set<Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail>> processSet = processMap.entrySet();
        for (Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> entry : processSet) {
            String processName = entry.getKey();
            MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = entry.getValue();
            // Only the ports and the address are set. The JVM configuration is never consulted, so
            // a process without one is removed like any other.
            MisaRiaBalancerConnectionToServerConfiguration misaRiaMicroserviceConnectionDetails = new MisaRiaBalancerConnectionToServerConfiguration();
            misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
            misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
            misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
            misaRiaMicroserviceConnectionDetails.setAddress("localhost");
            misaRiaBaseLoadBalancer.removeConfigurationWithRemovingFromServiceRepository(processName, misaRiaMicroserviceConnectionDetails);
            printStream.println("removed configuration for process:" + processName + " from process manager load balancer");
        }
        // The caller gets null; confirmations exist only on the stream.
        return null;
    }
}
