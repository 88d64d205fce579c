/*
 * Replaces a microservice's configuration file with a new key-value map and reports the outcome in
 * a single status object. The old configuration is read first, the file is deleted and the new map
 * is saved. If saving fails, the old map is written back and the error is rethrown, so that the
 * outer handler records the failure.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base.MisaRiaAbstractBaseFunctionImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.interfaces.common.enums.MicroserviceType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.manager.multiprocess.status.operation.process.details.MisaRiaOperationOnProcessStatusDetails;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

/**
 * Shares the base class fields with the other functions, but only uses the file utilities and not
 * the process map or balancer.
 */
public class MisaRiaSetMicroserviceConfigurationFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {
    public MisaRiaSetMicroserviceConfigurationFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> jvmProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap, MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer, MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode) {
        super(jvmProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    /**
     * Expects args[0] to be the microservice name and args[1] the new configuration map. A bad
     * cast or a too-short array is caught by the outer handler and reported as a failed save.
     */
    @Override
    public <T> T doFunction(Object[] args) {
        // 1. get microservice name and microservice configuration in map key:value
        // 2. save microservice configuration to file as new file
        MisaRiaOperationOnProcessStatusDetails misaRiaOperationOnProcessStatusDetails = new MisaRiaOperationOnProcessStatusDetails();
        try {
            String microserviceName = (String) args[0];
            Map newConfigurationMap = (Map) args[1];
            misaRiaOperationOnProcessStatusDetails.setName(microserviceName);
            // The type is derived from the name and is passed to both the read and the save so
            // that the file is handled in that type's format.
            MicroserviceType microserviceType = MisaRiaUtil.getMicroserviceType(microserviceName);

            // The old map is kept, so a failed save writes it back and the microservice keeps its
            // configuration file.
            Map oldConfigurationMap = MisaRiaFileUtil.getMicroserviceConfigurationFileAsMap(microserviceName, microserviceType);
            // Deleting before saving means a failure that also defeats the restore leaves no
            // configuration file for the microservice.
            MisaRiaFileUtil.deleteMicroserviceConfigurationFile(microserviceName);
            try {
                MisaRiaFileUtil.saveMicroserviceConfigurationMapAsFile(microserviceName, newConfigurationMap, microserviceType);
            } catch (Throwable th) {
                if (oldConfigurationMap != null) {
                    MisaRiaFileUtil.saveMicroserviceConfigurationMapAsFile(microserviceName, oldConfigurationMap, microserviceType);
                }
                // Rethrowing after the restore sends the original error to the outer handler, so
                // the status reports failure even when the old file was written back.
                throw th;
            }
        } catch (Throwable th) {
            misaRiaOperationOnProcessStatusDetails.setExecutedCorrectly(Boolean.FALSE);
            misaRiaOperationOnProcessStatusDetails.setErrorMessage("an error occurred during saving new configuration file");
            misaRiaOperationOnProcessStatusDetails.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(th));
        }
        // Unchecked cast: the caller gets a MisaRiaOperationOnProcessStatusDetails, not a summary,
        // and must expect that type.
        return (T) misaRiaOperationOnProcessStatusDetails;
    }
}
