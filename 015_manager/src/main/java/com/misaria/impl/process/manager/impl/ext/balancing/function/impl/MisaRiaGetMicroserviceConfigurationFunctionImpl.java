/*
 * Reads one microservice's configuration file and returns it as a map. The microservice name comes
 * from the first argument. The microservice type is worked out from that name, and the name and
 * type together select the file. Failures from the utility lookups are turned into an unchecked
 * exception, so callers see a single kind of failure.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base.MisaRiaAbstractBaseFunctionImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.exception.MisaRiaUtilException;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.interfaces.common.enums.MicroserviceType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

public class MisaRiaGetMicroserviceConfigurationFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {
    public MisaRiaGetMicroserviceConfigurationFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap, MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                                          MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode) {
        super(jvmProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    @Override
    public<T> T doFunction(Object[] args) {
        String microserviceName = null;
        try {
            // args must hold at least one element, and the first must be a String. An empty array
            // or a non-String value throws ArrayIndexOutOfBoundsException or ClassCastException,
            // and neither is caught by the handler below.
            microserviceName = (String) args[0];
            // The type is derived from the name alone, so a name the utility cannot classify fails
            // here with MisaRiaUtilException, before any file is touched.
            MicroserviceType microserviceType = MisaRiaUtil.getMicroserviceType(microserviceName);
            return(T)MisaRiaFileUtil.getMicroserviceConfigurationFileAsMap(microserviceName, microserviceType);
        }  catch (MisaRiaUtilException | MisaRiaFileUtilException misaRiaUtilException) {
            // Both checked exceptions are wrapped with the original kept as the cause, which lets
            // doFunction keep a signature with no throws clause.
            throw new IllegalArgumentException("an unexpected error occurred during reading microservice configuration file caused by:", misaRiaUtilException);
        }
    }

}
