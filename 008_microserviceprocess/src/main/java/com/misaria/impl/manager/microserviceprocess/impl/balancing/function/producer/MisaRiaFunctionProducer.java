/*
 * Creates balancing process-manager function instances by reflection and injects one shared set of
 * collaborators into each. The constructor captures the maps, load balancer, helper, logger,
 * serializer, lock manager and settings once. Every produce call then builds a new instance of the
 * given class and passes those same references into its ten-argument constructor. Callers choose
 * the behaviour by class, such as the stop or force-stop function, and then call doFunction on the
 * result.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.producer;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.MisaRiaBalancingMicroserviceProcessManagerFunction;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

public class MisaRiaFunctionProducer
{

    /**
     * Passed as the first constructor argument, where the base function stores it as
     * jvmProcessConfigurationMap.
     */
    protected Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap;
    protected Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap;
    protected MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer;
    protected MisaRiaProcessHelper misaRiaProcessInitManagerHelper;
    protected MisaRiaLogger misaRiaLogger;

    protected MisaRiaSerializer misaRiaSerializer;

    protected Boolean isSilentErrorMessageMode;

    protected Boolean isSilentStackTraceMode;

    protected Integer externalHealthCheckPeriod;

    protected MisaRiaLockManager misaRiaLockManager;

    public MisaRiaFunctionProducer(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod)
    {
        this.localServerProcessConfigurationMap = localServerProcessConfigurationMap;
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

    /**
     * clazz must be a concrete class that implements
     * MisaRiaBalancingMicroserviceProcessManagerFunction and declares a constructor matching the
     * Class array below; each call returns a fresh instance.
     */
    public MisaRiaBalancingMicroserviceProcessManagerFunction produce(Class clazz)
    {
        try
        {
            // Both maps are given as Map.class because generic type arguments are erased at
            // runtime. Values follow the constructor order rather than the field declarations,
            // which put the lock manager last. Swapping two same-typed values, such as the two
            // Booleans, would pass the wrong setting without any error.
            return (MisaRiaBalancingMicroserviceProcessManagerFunction) MisaRiaUtil.generateNewObjectByReflection(clazz, new Class[]{Map.class, Map.class, MisaRiaBaseLoadBalancer.class, MisaRiaProcessHelper.class, MisaRiaLogger.class, MisaRiaSerializer.class, MisaRiaLockManager.class, Boolean.class, Boolean.class, Integer.class}, new Object[]{localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod});
        } catch (Throwable th)
        {
            throw new IllegalStateException("can not create object instance:" + clazz.getName() + " caused by:", th);
        }
    }

}
