/*
 * Registers a chosen set of newly started processes with the load balancer and reports each step
 * on a print stream. args[0] holds the process names and args[1] the stream. Each name is looked
 * up first in the shared runtime process map and then in the JVM configuration map. Only when both
 * hold an entry is a connection configuration built and passed to the balancer: ports come from
 * the runtime detail, the address is localhost, and socket settings come from the JVM
 * configuration. Unlike the start-all function, a missing configuration is reported and skipped
 * rather than thrown.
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

public class MisaRiaStartNewProcessesByNamesFunctionImpl
        extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {

    public MisaRiaStartNewProcessesByNamesFunctionImpl(
            Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap,
            Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap,
            MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper,
            MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager,
            Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    }

    @Override
    public <T> T doFunction(Object[] args) {
        String[] processesNames = (String[]) args[0];
        PrintStream printStream = (PrintStream) args[1];
        // A null name array prints a single notice and registers nothing, while an empty array
        // prints nothing at all.
        if (processesNames != null) {
            for (String processName : processesNames) {
                MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetail = processMap.get(processName);
                // Names with no runtime detail are skipped without any output. For example, names
                // {a, b} where only a is present in both maps print exactly one line, the
                // confirmation for a.
                if (misaRiaOSProcessAsMicroserviceRuntimeDetail != null) {
                    MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration = jvmProcessConfigurationMap.get(processName);
                    // A name that has a runtime detail but no JVM configuration gets a fatal-error
                    // line, and the loop moves on to the next name, leaving earlier registrations
                    // in place.
                    if (misaRiaJVMProcessConfiguration != null) {
                        MisaRiaBalancerConnectionToServerConfiguration misaRiaMicroserviceConnectionDetails =
                                new MisaRiaBalancerConnectionToServerConfiguration();
                        misaRiaMicroserviceConnectionDetails.setJlrmcPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getServicePort());
                        misaRiaMicroserviceConnectionDetails.setQueuePort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getQueuePort());
                        misaRiaMicroserviceConnectionDetails.setTransmissionPort(misaRiaOSProcessAsMicroserviceRuntimeDetail.getTransmissionPort());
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
                        misaRiaBaseLoadBalancer.addOrReplaceConfigurationWithAddingToServiceRepository(processName, misaRiaMicroserviceConnectionDetails);
                        // The confirmation is printed only after the balancer call returns, so an
                        // exception from that call leaves the name unconfirmed and ends the loop
                        // for the remaining names.
                        printStream.println("added configuration to process manager load balancer for process:" + processName);
                    } else {
                        printStream.println("fatal error - JVM microservice configuration for microservice:" + processName + " does not exists");
                    }
                }
            }
        } else {
            printStream.println("no any new processes have been started");
        }
        // Outcomes are reported only through the stream; the caller gets null.
        return null;
    }
}
