/*
 * Resolves a microservice's source configuration as a map, preferring the copy already held by the
 * main server container singleton and falling back to reading the configuration file when the
 * container has none. The file name comes from the microservice's type, so the fallback needs both
 * the name and a type lookup. Checked file and configuration errors are turned into an unchecked
 * IllegalArgumentException, so callers of doFunction need no throws clause.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.base.MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction;
import com.misaria.impl.util.configuration.exception.MisaRiaConfigurationUtilException;
import com.misaria.impl.util.configuration.microservice.MisaRiaMicroserviceConfigurationUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

public class MisaRiaGetMicroserviceConfigurationAsMapFunctionImpl extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {

    public MisaRiaGetMicroserviceConfigurationAsMapFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    }

    @Override
    public <T> T doFunction(Object[] arguments) {
        try {
            // The first argument must be the microservice name as a String; an empty array throws
            // ArrayIndexOutOfBoundsException and another type throws ClassCastException, neither
            // of which the catch below handles.
            String microserviceName = (String) arguments[0];
            MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
            MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaMainServerContainer.getMisaRiaMicroserviceConfiguration(microserviceName);
            // A non-null container entry wins, so for that name the file is not read again even if
            // it has changed since the container loaded it.
            if (misaRiaMicroserviceConfiguration != null) {
                return (T) misaRiaMicroserviceConfiguration.getMicroserviceSourceConfigurationMap();
            }
            // Reached only when the container has no configuration for this name.
            MisaRiaMicroserviceType misaRiaMicroserviceType = MisaRiaMicroserviceConfigurationUtil.getMicroserviceType(microserviceName);
            return (T) MisaRiaFileUtil.getMicroserviceConfigurationFileAsMapBeforeStartApplicationContainer(microserviceName, misaRiaMicroserviceType.getConfigurationFileName());
        } catch (MisaRiaFileUtilException | MisaRiaConfigurationUtilException e) {
            // Both checked failure types are wrapped with the original as cause, keeping its stack
            // trace.
            throw new IllegalArgumentException("an unexpected error occurred during reading microservice configuration caused by:", e);
        }
    }
}
