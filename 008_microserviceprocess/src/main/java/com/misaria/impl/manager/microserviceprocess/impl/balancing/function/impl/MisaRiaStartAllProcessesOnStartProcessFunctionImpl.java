/*
 * Registers every process in the shared process map with the load balancer at startup, pairing
 * each process's runtime ports with socket settings from its JVM configuration. For each entry,
 * the runtime detail supplies the service, queue and transmission ports, and the address is set to
 * localhost. The JVM configuration supplies the availability-check script, timeouts, buffer sizes
 * and TCP flags. The assembled connection configuration is handed to the balancer under the
 * process name. If a process has no JVM configuration, the whole run is aborted with an exception.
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

import java.util.Map;
import java.util.Set;

public class MisaRiaStartAllProcessesOnStartProcessFunctionImpl
        extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {

    public MisaRiaStartAllProcessesOnStartProcessFunctionImpl(
            Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap,
            Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap,
            MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer,
            MisaRiaProcessHelper misaRiaProcessInitManagerHelper,
            MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager,
            Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    }

    @Override
    public <T> T doFunction(Object[] args) {
        // The loop follows the process map's own iteration order, and that order decides which
        // processes are already registered when a missing configuration aborts the run. For
        // example, with entries a and b, where a comes first and only b lacks a configuration, a
        // stays registered and the exception is thrown at b.
        Set<Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail>> processSet = processMap.entrySet();
        for (Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> entry : processSet) {
            String processName = entry.getKey();
            MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = entry.getValue();
            MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(processName);
            // The exception is not caught here, so it propagates to the caller and the remaining
            // entries are skipped; registrations made earlier in the loop are not undone.
            if (misaRiaJVMProcessConfiguration == null) {
                throw new IllegalStateException("an a fatal error occurred during starting all processes " +
                        "caused by expected configuration for microservice:" + processName + " is null");
            }
            MisaRiaBalancerConnectionToServerConfiguration misaRiaMicroserviceConnectionDetails =
                    new MisaRiaBalancerConnectionToServerConfiguration();
            // The runtime detail's service port is stored as the JLRMC port, so the balancer entry
            // uses the port recorded for the running process, not a value from the JVM
            // configuration.
            misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
            misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
            misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
            // Every entry gets the address localhost, whatever the process.
            misaRiaMicroserviceConnectionDetails.setAddress("localhost");
            misaRiaMicroserviceConnectionDetails.setCheckAvailableScript(misaRiaJVMProcessConfiguration.getCheckAvailableScript());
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
            // Registration is keyed by process name, the same key the stop functions pass when
            // removing the entry again.
            misaRiaBaseLoadBalancer.addOrReplaceConfigurationWithAddingToServiceRepository(processName, misaRiaMicroserviceConnectionDetails);
        }
        // Results go only to the balancer; the caller gets null.
        return null;
    }
}
