/*
 * Returns the names of the locally available microservices, exactly as the shared load balancer
 * reports them, and never reads args. The result is cast unchecked to the caller's type parameter,
 * so a caller that assigns it to a type that does not match the balancer's return type gets a
 * ClassCastException at the assignment. All other state is passed to the base class and is not
 * used here.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base.MisaRiaAbstractBaseFunctionImpl;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

/**
 * MisaRiaGetAvailableMicroservicesNamesFunctionImpl
 */
public class MisaRiaGetAvailableMicroservicesNamesFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {

    /**
     * Instantiates a new MisaRiaGetAvailableMicroservicesNamesFunctionImpl
     */
    public MisaRiaGetAvailableMicroservicesNamesFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap,
                                                            Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap,
                                                            MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                                            MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper,
                                                            MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer,
                                                            Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode) {
        // The configuration map, named jvmProcessConfigurationMap here, fills the same base-class
        // slot that the sibling functions pass as localServerProcessConfigurationMap.
        super(jvmProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper,
                misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    /**
     * The method do function
     *
     * @param args not used
     * @return the object from function
     */
    @Override
    public <T> T doFunction(Object[] args) {
        // Because args is never read, a caller may pass null or an empty array. The cast to T is
        // erased at compile time and checks nothing here.
        return (T) misaRiaBaseLoadLoadBalancer.getAvailableLocalMicroservicesNames();
    }
}
