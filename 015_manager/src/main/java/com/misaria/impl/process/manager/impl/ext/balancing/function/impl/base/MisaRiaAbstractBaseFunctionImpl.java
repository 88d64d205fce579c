/*
 * Stores the eight collaborators every balancing function works with, so a subclass's doFunction
 * can read the process maps, balancer, helper, logger, serializer and the two silence flags
 * directly as protected fields. Subclasses pass their constructor arguments straight to this
 * constructor, which assigns them as references. The maps are not copied, so entries added or
 * removed later through the same map objects are visible to every function built over them.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.MisaRiaBalancingProcessManagerFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

/**
 * Shared state for balancing functions. MisaRiaFunctionProducer builds subclasses by reflection, so
 * every subclass needs a public constructor with exactly these eight parameter types in this
 * order.
 */
public abstract class MisaRiaAbstractBaseFunctionImpl implements MisaRiaBalancingProcessManagerFunction {

    /**
     * The producer and the subclass constructors call this argument
     * localServerProcessConfigurationMap; it is the same first constructor argument.
     */
    protected Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap;

    /**
     * Keyed by process name; MisaRiaStopProcessesByNamesFunctionImpl looks names up here with get.
     */
    protected Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap;

    protected MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer;

    protected MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper;

    protected MisaRiaLogger misaRiaLogger;

    protected MisaRiaSerializer misaRiaSerializer;

    /**
     * These boxed flags are stored as passed and may be null, so a subclass that unboxes them
     * would get a NullPointerException in that case.
     */
    protected Boolean isSilentErrorMessageMode;

    protected Boolean isSilentStackTraceMode;

    public MisaRiaAbstractBaseFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap,
                                          Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap,
                                          MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                          MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper,
                                          MisaRiaLogger misaRiaLogger,
                                          MisaRiaSerializer misaRiaSerializer,
                                          Boolean isSilentErrorMessageMode,
                                          Boolean isSilentStackTraceMode) {
        this.jvmProcessConfigurationMap = jvmProcessConfigurationMap;
        this.processMap = processMap;
        this.misaRiaBaseLoadLoadBalancer = misaRiaBaseLoadLoadBalancer;
        this.misaRiaProcessInitManagerHelper = misaRiaProcessInitManagerHelper;
        this.misaRiaLogger = misaRiaLogger;
        this.misaRiaSerializer = misaRiaSerializer;
        this.isSilentErrorMessageMode = isSilentErrorMessageMode;
        this.isSilentStackTraceMode = isSilentStackTraceMode;
    }
}
