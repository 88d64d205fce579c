/*
 * Replaces one microservice's configuration file with a map supplied by the caller, and reports
 * the outcome in a status detail instead of throwing. The microservice name leads, through the
 * main server container, to its common type, which supplies the configuration file name. The
 * current file is read into a map, deleted, and written again from the new map, and the old map is
 * written back if that write fails. Any throwable from these steps ends in the outer handler,
 * which marks the detail as failed and attaches a fixed message and the stack trace text.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;
import com.misaria.impl.manager.microserviceprocess.helper.process.MisaRiaProcessHelper;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.function.impl.base.MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.manager.lock.MisaRiaLockManager;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.operation.detail.MisaRiaOperationOnMicroserviceStatusDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

public class MisaRiaSetMicroserviceConfigurationAsMapFunctionImpl
        extends MisaRiaBaseAbstractBalancingMicroserviceProcessManagerFunction {
    public MisaRiaSetMicroserviceConfigurationAsMapFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap, Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetail> processMap, MisaRiaBaseLoadBalancer misaRiaBaseLoadBalancer, MisaRiaProcessHelper misaRiaProcessInitManagerHelper, MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer, MisaRiaLockManager misaRiaLockManager, Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode, Integer externalHealthCheckPeriod) {
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadBalancer, misaRiaProcessInitManagerHelper, misaRiaLogger, misaRiaSerializer, misaRiaLockManager, isSilentErrorMessageMode, isSilentStackTraceMode, externalHealthCheckPeriod);
    }

    @Override
    public <T> T doFunction(Object[] args) {
        MisaRiaOperationOnMicroserviceStatusDetail misaRiaOperationOnProcessStatusDetail = new MisaRiaOperationOnMicroserviceStatusDetail();
        try {
            String microserviceName = (String) args[0];
            Map newConfigurationMap = (Map) args[1];
            MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
            // If no configuration comes back for the name, the next line throws a
            // NullPointerException, which the outer handler turns into a failed detail.
            MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaMainServerContainer.getMisaRiaMicroserviceConfiguration(microserviceName);
            MisaRiaCommonMicroserviceType misaRiaCommonMicroserviceType = misaRiaMicroserviceConfiguration.getMisaRiaCommonMicroserviceType();
            // The name is set only after both lookups succeed, so a failure before this point
            // yields a failed detail with no name in it.
            misaRiaOperationOnProcessStatusDetail.setName(microserviceName);
            // Deletion runs before saving; if saving then fails, the old map read here is saved
            // back, so the microservice keeps its configuration file and the detail reports the error.
            Map oldConfigurationMap = MisaRiaFileUtil.getMicroserviceConfigurationFileAsMapBeforeStartApplicationContainer(microserviceName, misaRiaCommonMicroserviceType.getConfigurationFileName());
            MisaRiaFileUtil.deleteMicroserviceConfigurationFile(microserviceName);
            try {
                MisaRiaFileUtil.saveMicroserviceConfigurationMapAsFile(microserviceName, newConfigurationMap, misaRiaCommonMicroserviceType.getConfigurationFileName());
            } catch (Throwable th) {
                // A null old map means nothing is written back, so the microservice is left with
                // no configuration file after a failed save.
                if (oldConfigurationMap != null) {
                    MisaRiaFileUtil.saveMicroserviceConfigurationMapAsFile(microserviceName, oldConfigurationMap, misaRiaCommonMicroserviceType.getConfigurationFileName());
                }
                // Rethrowing lets the outer handler mark the detail as failed even after a
                // successful restore. If the restore itself throws, that throwable reaches the
                // handler instead of the original one.
                throw th;
            }
        } catch (Throwable th) {
            misaRiaOperationOnProcessStatusDetail.setExecutedCorrectly(Boolean.FALSE);
            misaRiaOperationOnProcessStatusDetail.setErrorMessage("an error occurred during saving new configuration file");
            misaRiaOperationOnProcessStatusDetail.setThrowableAsString(MisaRiaUtil.getStringFromThrowable(th));
        }
        return (T) misaRiaOperationOnProcessStatusDetail;
    }
}
