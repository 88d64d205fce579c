/*
 * Acts as a MisaRiaService whose doService forwards the DTO to the system container's inner
 * service processor. It picks the target by the service and method names in the current service
 * context's input parameter, not by anything in the DTO. before and after only write a debug log
 * line.
 */
package com.misaria.impl.service.invoker;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaServiceDTO;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.inner.MisaRiaInnerServiceProcessor;
import com.misaria.interfaces.service.MisaRiaService;

/**
 * class delegates method doService into inner services container and processor
 */
public class MisaRiaInvokerInnerServiceImpl implements MisaRiaService {

    /**
     * Read once when the instance is created, so this instance keeps that logger reference for its
     * lifetime.
     */
    protected MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

    public void doService(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable {

        MisaRiaServiceContext misaRiaServiceContext = MisaRiaUtil.getMisaRiaServiceContext ();

        // The context must already hold an input parameter here, since its names are read with no
        // null check.
        MisaRiaInputParameter misaRiaInputParameter = misaRiaServiceContext.getMisaRiaInputParameter();

        String serviceName = misaRiaInputParameter.getServiceName();

        String methodName = misaRiaInputParameter.getMethodName();

        MisaRiaInnerServiceProcessor misaRiaInnerServiceProcessor = MisaRiaSystemContainer.getInstance().getMisaRiaInnerServiceProcessor();

        // The DTO is passed on unchanged, and any exception from the processor propagates because
        // doService declares Throwable.
        misaRiaInnerServiceProcessor.invoke(serviceName,methodName,misaRiaServiceDTO);
    }

    public void before(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable {
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(1, LogMode.DEBUG , "default before(MisaRiaServiceDTO misaRiaServiceDTO) method was invoked");
        }
    }

    public void after(MisaRiaServiceDTO misaRiaServiceDTO) throws Throwable {
        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
            misaRiaLogger.log(2, LogMode.DEBUG , "default after(MisaRiaServiceDTO misaRiaServiceDTO) method was invoked");
        }
    }
}
