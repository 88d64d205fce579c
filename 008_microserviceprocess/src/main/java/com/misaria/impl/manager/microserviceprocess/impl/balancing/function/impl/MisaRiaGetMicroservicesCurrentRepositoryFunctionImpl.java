/*
 * Returns the load balancer's current service repository map without contacting any microservice.
 * The constructor only passes its arguments on to the base class. doFunction never reads its args
 * array, so any array, even an empty or null one, is accepted.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.base.MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

public class MisaRiaGetMicroservicesCurrentRepositoryFunctionImpl
        extends
        MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {

    public MisaRiaGetMicroservicesCurrentRepositoryFunctionImpl(
            Map<String, MisaRiaJVMProcessConfiguration>
                    localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail>
            processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer,
            MisaRiaProcessHelper misaRiaProcessInitManagerHelper,
            MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager,
            Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod
    ) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper,
                misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode,
                externalHealthCheckPeriod
        );
    }

    @Override
    public <T> T doFunction(
            Object[] args
    ) {
        // The map is returned as obtained from the balancer and cast unchecked to T, so the caller
        // must expect the type getServiceRepositoryMap returns. No copy is made here, so if that
        // map is mutable, changes the caller makes reach the balancer's own object.
        return (T) this.misaRiaBaseLoadBalancer.getServiceRepositoryMap( );
    }
}
