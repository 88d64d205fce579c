/*
 * Runs one remote service call and turns its outcome into a MisaRiaOutputParameter. The invoke
 * method looks up the exception handler and the target bean in the shared application container.
 * It binds a service context holding an argument-free copy of the call data to the current thread,
 * and checks that the bean exists and allows remote access. It then calls either doSequence on a
 * sequencer or the named method through MisaRiaUtil. Any throwable from these steps is logged and
 * converted into an exception model on the output, and the finally block then releases the
 * thread-local state.
 */
package com.misaria.impl.processor.strategy.impl;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.impl.processor.strategy.MisaRiaServiceProcessorInvokeStrategy;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.container.application.configuration.MisaRiaBeanConfiguration;
import com.misaria.interfaces.container.application.exception.MisaRiaApplicationContainerException;
import com.misaria.interfaces.handler.service.MisaRiaServiceExceptionHandler;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.exception.MisaRiaServiceNotEnabledException;
import com.misaria.interfaces.processor.exception.MisaRiaServiceProcessorException;
import com.misaria.interfaces.service.sequencer.MisaRiaMultiParamsServiceSequencer;

/**
 * Default invocation strategy: a failure in the main call path is reported through the returned
 * output's error flag and exception model rather than propagated to the caller.
 */
public class MisaRiaDefaultServiceProcessorInvokeStrategyImpl implements MisaRiaServiceProcessorInvokeStrategy {

    /**
     * Both collaborators are taken from the system container singleton when the strategy is
     * constructed, and every later invoke call on this instance reuses them.
     */
    protected MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
    protected MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();


    @Override
    public MisaRiaOutputParameter invoke(MisaRiaInputParameter misaRiaInputParameter) {

        // These locals are declared outside the try so that the catch and finally blocks can read
        // them; the handler stays null if its lookup failed.
        MisaRiaServiceExceptionHandler misaRiaServiceExceptionHandler = null;
        MisaRiaOutputParameter misaRiaOutputParameter = null;
        boolean isError = false;
        Object service = null;
        Throwable currentMainThrowable = null;


        try {
            // The output is created before anything that can fail, so the catch block can always
            // mark it as an error.
            misaRiaOutputParameter = new MisaRiaOutputParameter();
            try {
                // The handler is resolved before the input is validated, so even a null input gets
                // its exception model from the handler.
                misaRiaServiceExceptionHandler = (MisaRiaServiceExceptionHandler) misaRiaApplicationContainer.getObject("misaRiaServiceExceptionHandler");
            } catch (MisaRiaApplicationContainerException e) {
                throw new MisaRiaServiceProcessorException("MisaRiaServiceExceptionHandler can not be found, caused by:", e);
            }
            if (misaRiaInputParameter == null)
                throw new MisaRiaServiceProcessorException("MisaRiaInputParameter is null");

            // The arguments are held here because the context copy below deliberately leaves them
            // out.
            Object[] paramsArray = misaRiaInputParameter.getParamArray();

            // copy of the call data without the arguments, exposed through the service context
            MisaRiaInputParameter localMisaRiaInputParameter = new MisaRiaInputParameter();

            localMisaRiaInputParameter.setMethodName(misaRiaInputParameter.getMethodName());
            localMisaRiaInputParameter.setServiceName(misaRiaInputParameter.getServiceName());
            localMisaRiaInputParameter.setSequenceName(misaRiaInputParameter.getSequenceName());
            localMisaRiaInputParameter.setServerName(misaRiaInputParameter.getServerName());
            localMisaRiaInputParameter.setApplicationName(misaRiaInputParameter.getApplicationName());
            localMisaRiaInputParameter.setClientApplicationName(misaRiaInputParameter.getClientApplicationName());
            localMisaRiaInputParameter.setIp(misaRiaInputParameter.getIp());
            localMisaRiaInputParameter.setLocale(misaRiaInputParameter.getLocale());
            localMisaRiaInputParameter.setContextObject(misaRiaInputParameter.getContextObject());
            localMisaRiaInputParameter.setPrivilegeNames(misaRiaInputParameter.getPrivilegeNames());
            localMisaRiaInputParameter.setTransactionObject(misaRiaInputParameter.getTransactionObject());
            localMisaRiaInputParameter.setUser(misaRiaInputParameter.getUser());
            localMisaRiaInputParameter.setSessionId(misaRiaInputParameter.getSessionId());
            localMisaRiaInputParameter.setRequestId(misaRiaInputParameter.getRequestId());



            // The context is bound to the thread before the service name is checked; it is
            // released through removeThreadLocal in the finally block whether or not the call
            // succeeds.
            MisaRiaServiceContext misaRiaServiceContext = new MisaRiaServiceContext();
            misaRiaServiceContext.setMisaRiaInputParameter(localMisaRiaInputParameter);
            MisaRiaUtil.setMisaRiaServiceContext(misaRiaServiceContext);

            // An empty or missing service name is rejected before any bean lookup is attempted.
            if (misaRiaInputParameter.getServiceName() == null || misaRiaInputParameter.getServiceName().equals(""))
                throw new MisaRiaServiceProcessorException("service name is null or empty");
            String beanName = misaRiaInputParameter.getServiceName();
            String methodName = misaRiaInputParameter.getMethodName();

            misaRiaServiceContext.setCurrentlyServiceName(beanName);
            misaRiaServiceContext.setCurrentlyMethodName(methodName);

            String invokedBeanName;
            // A non-empty sequence name overrides the service name for the bean lookup. For
            // example, service "orders" with sequence "orderSeq" loads the bean "orderSeq", while
            // the context still records "orders" as the current service.
            if (misaRiaInputParameter.getSequenceName() != null && !misaRiaInputParameter.getSequenceName().equals(""))
                invokedBeanName = misaRiaInputParameter.getSequenceName();
            else
                invokedBeanName = beanName;
            // A container exception thrown here is not wrapped; it goes straight to the outer
            // catch and is reported like any other service error.
            service = misaRiaApplicationContainer.getObject(invokedBeanName);
            // A missing bean and a bean without remote access both raise the same not-enabled
            // error code, and only the message text tells the two cases apart.
            if (service == null)
                throw new MisaRiaServiceNotEnabledException("com.misaria.interfaces.processor.exception.MisaRiaServiceNotEnabledException.error.001",
                        "service by key:" + invokedBeanName + " not found - information configuration");
            // The container must also implement MisaRiaBeanConfiguration; otherwise the cast fails
            // and is reported like any service error.
            if (!((MisaRiaBeanConfiguration) misaRiaApplicationContainer).hasBeanRemoteAccess(invokedBeanName)) {
                throw new MisaRiaServiceNotEnabledException("com.misaria.interfaces.processor.exception.MisaRiaServiceNotEnabledException.error.001",
                        "service by name:" + invokedBeanName + " is not enabled remotely");
            }

            Object resultObject = null;
            // A sequencer receives the whole argument array and ignores the requested method name,
            // so the context reports "doSequence" as the current method instead.
            if (service instanceof MisaRiaMultiParamsServiceSequencer) {
                misaRiaServiceContext.setCurrentlyMethodName("doSequence");
                resultObject = ((MisaRiaMultiParamsServiceSequencer) service).doSequence(paramsArray);
            } else {
                misaRiaServiceContext.setCurrentlyMethodName(methodName);
                // A method name is required only on this reflective path, because sequencers never
                // read it.
                if (methodName == null || methodName.equals(""))
                    throw new MisaRiaServiceProcessorException("method name not specify to invoke service: " + misaRiaInputParameter.getServiceName() + ", set proper method name");

                resultObject = MisaRiaUtil.invokeMethod(service, methodName, paramsArray);
            }
            // A null result leaves the output's result object unset instead of writing null into
            // it explicitly.
            if (resultObject != null)
                misaRiaOutputParameter.setResultObject(resultObject);

        } catch (Throwable th) {
            // Only the main block's throwable reaches this point, so it is logged and remembered
            // for the exception handling in the finally block.
            misaRiaLogger.log(1
                    , LogMode.ERROR
                    , "an error in MisaRiaDefaultServiceProcessorImpl occurred caused by:"
                    , th);
            isError = true;
            misaRiaOutputParameter.setExecutedServiceError(true);
            currentMainThrowable = th;
        } finally {
            // Error reporting falls back in stages. The handler's own model is used when a handler
            // exists. Without a handler, a model with code error.001 wraps the original throwable.
            // If the handler throws, the model gets code error.002 and the handler's fallback
            // message. If that message cannot be read either, a fixed message with code error.003
            // is used.
            if (isError) {
                try {
                    if (misaRiaServiceExceptionHandler != null) {
                        misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaServiceExceptionHandler.handleServiceException(currentMainThrowable));
                    } else {
                        // The original throwable is attached as the cause, so the stack trace
                        // stored in the model also contains the service failure.
                        Throwable th = new MisaRiaServiceProcessorException("service error can not be handled by null instance of MisaRiaServiceExceptionHandler set MisaRiaServiceExceptionHandler properly in MisaRiaApplicationContainer under key:misaRiaServiceExceptionHandler", currentMainThrowable);
                        MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
                        misaRiaExceptionModel.setErrorMessage(th.getMessage());
                        misaRiaExceptionModel.setErrorCode("com.misaria.impl.processor.MisaRiaDefaultServiceProcessorImpl.error.001");
                        misaRiaExceptionModel.setSourceStackTrace(MisaRiaUtil.getStringFromThrowable(th));
                        misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
                    }
                } catch (Throwable th) {
                    misaRiaLogger.log(12
                            , LogMode.ERROR
                            , "fatal error occurred during handle service in MisaRiaServiceExceptionHandler implementation:"
                                    + misaRiaServiceExceptionHandler.getClass().getName() + " caused by:"
                            , th);
                    // A fresh model is built here because the handler failed and returned nothing
                    // usable.
                    MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
                    try {
                        misaRiaExceptionModel.setErrorMessage(misaRiaServiceExceptionHandler.getHandleExceptionErrorMessage());
                        misaRiaExceptionModel.setErrorCode("com.misaria.impl.processor.MisaRiaDefaultServiceProcessorImpl.error.002");
                        // The stack trace recorded is that of the handler's failure, not that of
                        // the original service error.
                        misaRiaExceptionModel.setSourceStackTrace(MisaRiaUtil.getStringFromThrowable(th));
                    } catch (Throwable _th) {
                        String errorMessage = "fatal error during getting message from MisaRiaServiceExceptionHandler.getHandleExceptionErrorMessage()";
                        misaRiaLogger.log(13
                                , LogMode.ERROR
                                , errorMessage + ":"
                                , _th);
                        misaRiaExceptionModel.setErrorMessage(errorMessage);
                        misaRiaExceptionModel.setErrorCode("com.misaria.impl.processor.MisaRiaDefaultServiceProcessorImpl.error.003");
                        misaRiaExceptionModel.setSourceStackTrace(MisaRiaUtil.getStringFromThrowable(_th));
                    }

                    misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
                }
            }
            // Cleanup runs in its own try, so a failure while removing thread-local state is only
            // logged and does not stop the output from being returned.
            try {
                MisaRiaUtil.removeThreadLocal();
            } catch (Throwable th) {
                misaRiaLogger.log(14
                        , LogMode.ERROR
                        , "an unexpected error during remove thread local occurred caused by:"
                        , th);
            }
        }
        // On success this holds the result; on failure it carries the error flag and an exception
        // model.
        return misaRiaOutputParameter;
    }
}
