/*
 * Returns the load balancer's status details for its local microservices, exposed as a balancing
 * function whose arguments are not used. The constructor only hands the shared maps, balancer,
 * helper, logger, serializer and silent-mode flags to the base class.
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

public class MisaRiaGetLocalMicroservicesInformationFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {
    public MisaRiaGetLocalMicroservicesInformationFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap, MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                                              MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode) {
        super(jvmProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    /**
     * The args array is ignored. The result is cast without a check to whatever T the caller asks
     * for, so a caller expecting the wrong type fails with ClassCastException where it assigns the
     * result, not here.
     */
    @Override
    public<T> T doFunction(Object[] args) {
        return(T)misaRiaBaseLoadLoadBalancer.getLocalMicroservicesStatusDetailsList();
    }
}
