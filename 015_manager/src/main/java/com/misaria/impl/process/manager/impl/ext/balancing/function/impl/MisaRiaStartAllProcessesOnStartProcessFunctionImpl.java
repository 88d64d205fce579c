/*
 * Registers every process in the inherited process map with the load balancer, then starts the
 * balancer. For each entry it pairs the runtime details, which supply the three ports, with the
 * JVM configuration of the same name, which supplies timeouts and socket options. It packs both
 * into a new connection-details object addressed to "localhost" and hands that to the balancer
 * under the process name. The balancer's start() is called once, only after the loop has
 * registered every entry. A missing configuration throws and start() is never reached.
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

import java.util.Map;
import java.util.Set;

public class MisaRiaStartAllProcessesOnStartProcessFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {

    /**
     * All eight arguments go unchanged to the base class; processMap, jvmProcessConfigurationMap
     * and misaRiaBaseLoadLoadBalancer, which doFunction reads, are inherited rather than declared
     * here.
     */
    public MisaRiaStartAllProcessesOnStartProcessFunctionImpl(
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
        Set<Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails>> processSet = processMap.entrySet();

        // Entries are visited in the map's own iteration order. If a later entry throws, nothing
        // here removes the entries already handed to the balancer.
        for (Map.Entry<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> entry : processSet) {
            String processName = entry.getKey();
            MisaRiaOSProcessAsMicroserviceRuntimeDetails misaRiaOSProcessAsMicroserviceRuntimeDetails = entry.getValue();
            // The lookup uses the process-map key, so both maps must use the same process names.
            // For example, a process "a" with no "a" configuration ends the whole call with the
            // exception below.
            MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(processName);
            if(misaRiaJVMProcessConfiguration == null){
                throw new IllegalStateException("an a fatal error occurred during starting all processes caused by expected configuration for microservice:"+processName+" is null");
            }

            // A fresh details object is built for each process, so no two registrations share one
            // instance.
            MisaRiaBalancerToServerConnectionDetails misaRiaMicroserviceConnectionDetails = new MisaRiaBalancerToServerConnectionDetails();
            // The runtime's service port is what goes into the Jlrmc port field. Queue and
            // transmission ports are copied as they are.
            misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort());
            misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getQueuePort());
            misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetails.getTransmissionPort());
            // The address is fixed, so every process is treated as running on this machine
            // whatever its configuration says.
            misaRiaMicroserviceConnectionDetails.setAddress("localhost");
            // From here on every value comes from the JVM configuration, not the runtime details.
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

            misaRiaBaseLoadLoadBalancer.addOrReplaceConfigurationWithAddingToAvailableRepositoryLocalMicroservice(processName,
                    misaRiaMicroserviceConnectionDetails);
        }

        // Calling start() after the loop means the balancer begins with all entries already
        // registered. With an empty process map it starts with none.
        misaRiaBaseLoadLoadBalancer.start();

        return null;
    }
}
