/*
 * Holds the collaborators that every balancing process-manager function works on and gives them to
 * subclasses as protected fields. The constructor only assigns each argument by reference. As a
 * result, all functions created by one producer share the same maps, load balancer, lock manager
 * and settings, and a map change made through one function is seen by the others. Subclasses such
 * as the stop functions read these fields directly inside doFunction.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.base;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.MisaRiaBalancingMicroserviceProcessManagerFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

public abstract class MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction implements MisaRiaBalancingMicroserviceProcessManagerFunction
{

    /**
     * Filled from the producer's localServerProcessConfigurationMap and looked up by the same
     * process name that is used as the key for processMap.
     */
    protected Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap;

    /**
     * Keyed by process name; the stop functions read each process's service, queue and
     * transmission ports from it.
     */
    protected Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap;
    protected MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer;
    protected MisaRiaProcessHelper misaRiaProcessInitManagerHelper;

    protected MisaRiaLogger misaRiaLogger;

    protected MisaRiaLockManager misaRiaLockManager;

    protected MisaRiaSerializer misaRiaSerializer;

    protected Boolean isSilentErrorMessageMode;

    protected Boolean isSilentStackTraceMode;

    /**
     * Multiplied by three in the non-force stop function before it is passed to the wait call, so
     * it must be non-null when that function finds a name.
     */
    protected Integer externalHealthCheckPeriod;

    /**
     * The parameter order and types must match the Class array in MisaRiaFunctionProducer.produce.
     * Subclasses must also expose a public constructor with this exact signature, or reflective
     * creation fails.
     */
    public MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod)
    {
        this.jvmProcessConfigurationMap = jvmProcessConfigurationMap;

        this.processMap = processMap;
        this.misaRiaBaseLoadBalancer = misaRiaBaseLoadBalancer;
        this.misaRiaProcessInitManagerHelper = misaRiaProcessInitManagerHelper;
        this.misaRiaLogger = misaRiaLogger;
        this.misaRiaSerializer = misaRiaSerializer;
        this.misaRiaLockManager = misaRiaLockManager;
        this.isSilentErrorMessageMode = isSilentErrorMessageMode;
        this.isSilentStackTraceMode = isSilentStackTraceMode;
        this.externalHealthCheckPeriod = externalHealthCheckPeriod;
    }

}
