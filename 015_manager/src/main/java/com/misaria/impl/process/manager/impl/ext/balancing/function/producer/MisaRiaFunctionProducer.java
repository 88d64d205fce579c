/*
 * Creates balancing function objects by reflection from a class, giving each one the same eight
 * shared collaborators held by this producer. The constructor captures those references once.
 * Every produce call then looks up the class's public eight-argument constructor, invokes it with
 * the stored values and returns a new instance typed as MisaRiaBalancingProcessManagerFunction.
 * Because all instances receive the same map and balancer references, state changed through one
 * function is seen by the others.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.producer;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.MisaRiaBalancingProcessManagerFunction;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.lang.reflect.Constructor;
import java.util.Map;

public class MisaRiaFunctionProducer {

    protected Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap;

    protected Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap;

    protected MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer;

    protected MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper;

    protected MisaRiaLogger misaRiaLogger;

    protected MisaRiaSerializer misaRiaSerializer;

    protected Boolean isSilentErrorMessageMode;

    protected Boolean isSilentStackTraceMode;

    public MisaRiaFunctionProducer(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap,
                                  Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap,
                                  MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                  MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper,
                                  MisaRiaLogger misaRiaLogger,
                                  MisaRiaSerializer misaRiaSerializer,
                                  Boolean isSilentErrorMessageMode,
                                  Boolean isSilentStackTraceMode) {
        this.localServerProcessConfigurationMap = localServerProcessConfigurationMap;
        this.processMap = processMap;
        this.misaRiaBaseLoadLoadBalancer = misaRiaBaseLoadLoadBalancer;
        this.misaRiaProcessInitManagerHelper = misaRiaProcessInitManagerHelper;
        this.misaRiaLogger = misaRiaLogger;
        this.misaRiaSerializer = misaRiaSerializer;
        this.isSilentErrorMessageMode = isSilentErrorMessageMode;
        this.isSilentStackTraceMode = isSilentStackTraceMode;
    }

    /**
     * Each call returns a new object and nothing is cached, so two calls with the same class give
     * two distinct instances that share the captured collaborators.
     */
    public MisaRiaBalancingProcessManagerFunction produce(Class clazz) {
        try {
            // getConstructor only matches public constructors whose declared parameter types equal
            // these classes exactly, in this order. A constructor declaring HashMap or boolean
            // instead of Map or Boolean is not found, and produce throws.
            Constructor functionConstructor = clazz.getConstructor(Map.class, Map.class, MisaRiaBaseLoadLoadBalancer.class, MisaRiaProcessInitManagerHelper.class, MisaRiaLogger.class, MisaRiaSerializer.class, Boolean.class, Boolean.class);
            // The cast happens after construction, so a class with the right constructor that does
            // not implement the function interface is still instantiated before the
            // ClassCastException is wrapped.
            return (MisaRiaBalancingProcessManagerFunction) functionConstructor.newInstance(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
        } catch (Throwable e) {
            // Any failure becomes IllegalStateException with the original as cause. This covers a
            // missing constructor, an abstract class, an exception thrown by the constructor, or a
            // class that is not a MisaRiaBalancingProcessManagerFunction.
            throw new IllegalStateException("can not create object instance:" + clazz.getName() + " caused by:", e);
        }
    }
}
