/*
 * Builds a MisaRiaExceptionModel from a throwable raised during a service call, filling in an
 * error code, a localized message, an HTTP status and a serialized copy of the throwable. The
 * constructor stores a microservice name, a message producer, a status producer and a flag, and
 * handleServiceException uses them in a fixed order. It first appends a host note to the throwable
 * when the flag is set, then serializes it. It then reads the locale and the current service and
 * method names from the thread's service context. Finally it branches on the throwable's kind to
 * decide which model fields are set.
 */
package com.misaria.impl.handler.service;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.microservice.MisaRiaMicroserviceContainer;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.microservice.MisaRiaFileMicroserviceUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.net.exception.MisaRiaNetUtilException;
import com.misaria.interfaces.common.exception.base.MisaRiaBaseErrorCodeException;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.handler.service.MisaRiaServiceExceptionHandler;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.producer.service.errorhttpresponse.MisaRiaErrorHttpResponseStatusProducer;
import com.misaria.interfaces.producer.service.errormessage.MisaRiaErrorMessageProducer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns a throwable raised by a service call into a MisaRiaExceptionModel with an error code,
 * message, HTTP status and serialized form.
 */
public class MisaRiaDefaultServiceExceptionHandlerImpl extends MisaRiaServiceExceptionHandler {

    /**
     * Code for any throwable that is neither a memory error nor a MisaRiaBaseErrorCodeException;
     * it also selects the HTTP status for that case.
     */
    protected static final String EXCEPTION_CODE = "com.misaria.impl.handler.service.MisaRiaDefaultServiceExceptionHandlerImpl.error.001";
    /**
     * Code used when handleServiceException receives null; it selects both the message and the
     * HTTP status.
     */
    protected static final String NULL_THROWABLE_CODE = "com.misaria.impl.handler.service.MisaRiaDefaultServiceExceptionHandlerImpl.error.002";

    /**
     * Turns an error code, a default message, parameters and a locale into the final text for
     * messages, reasons and solutions.
     */
    protected MisaRiaErrorMessageProducer misaRiaErrorMessageProducer;
    protected MisaRiaErrorHttpResponseStatusProducer misaRiaErrorHttpResponseStatusProducer;

    /**
     * Unboxed in the first test of handleServiceException, so it must be non-null when that method
     * runs.
     */
    private Boolean isInitCauseWithIP;

    /**
     * Used only in the host note added to the throwable; the memory-error branches read the name
     * from the microservice configuration instead.
     */
    private String microserviceName;

    /**
     * Stores the four arguments without checking them, and every call to handleServiceException
     * uses them.
     */
    public MisaRiaDefaultServiceExceptionHandlerImpl(
            String microserviceName,
            MisaRiaErrorMessageProducer misaRiaErrorMessageProducer,
            MisaRiaErrorHttpResponseStatusProducer misaRiaErrorHttpResponseStatusProducer,
            Boolean isInitCauseWithIP){
        this.microserviceName = microserviceName;
        this.misaRiaErrorMessageProducer = misaRiaErrorMessageProducer;
        this.misaRiaErrorHttpResponseStatusProducer = misaRiaErrorHttpResponseStatusProducer;
        this.isInitCauseWithIP = isInitCauseWithIP;
    }

    /**
     * Returns a new model on every call and never returns null. It expects a service context for
     * the current call, since that context's locale and names are read without a null check.
     */
    public MisaRiaExceptionModel handleServiceException(Throwable throwable){

        // A null throwable skips this step, so the null path carries no host note.
        if(isInitCauseWithIP && throwable != null){
            try {
                InetAddress inetAddress = MisaRiaNetUtil.getLocalHostLANAddress();
                String address = inetAddress.getHostAddress();
                String hostName = inetAddress.getHostName();
                String canonicalHostName = inetAddress.getCanonicalHostName();
                // Added as a suppressed exception before serialization at the next step, so the
                // note appears in both the byte array and the source stack trace.
                throwable.addSuppressed(new Exception("error occurred on microservice:"+microserviceName+", machine ip:"+address+", name:"+hostName+", (canonical name:"+canonicalHostName+")"));
            } catch (MisaRiaNetUtilException e) {
                try {
                    // When the host lookup fails, the lookup error is kept as the cause of a
                    // suppressed note instead.
                    throwable.addSuppressed(new IllegalArgumentException("can not established machine ip and network name caused by:",e));
                }
                catch (Exception e2) {
                    // If adding that note throws, a second note records the failure with it as the
                    // cause.
                    throwable.addSuppressed(new Exception("an error occurred during invoking init cause method caused by:",e2));
                }
            }
        }

        MisaRiaServiceContext misaRiaServiceContext = MisaRiaUtil.getMisaRiaServiceContext();
        MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();

        try {
            // Serialization happens after the host note so the bytes include it. Any failure is
            // attached to the throwable instead of ending the handler.
            byte[] exceptionAsByteArray = MisaRiaUtil.getByteArrayFromObjectWithHandlingException(throwable);
            misaRiaExceptionModel.setThrowableAsByteArray(exceptionAsByteArray);
        } catch (Throwable saveException) {
            throwable.addSuppressed(saveException);
        }

        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        String errorMessage = null;
        String errorHttpResponseStatus = null;

        // This one locale is used for every message, reason and solution produced below.
        Locale locale = misaRiaServiceContext.getMisaRiaInputParameter().getLocale();

        String serviceName = misaRiaServiceContext.getCurrentlyServiceName();
        String methodName = misaRiaServiceContext.getCurrentlyMethodName();

        // Empty or missing names become the literal text "null", so the composed message keeps its
        // shape. An empty service name gives "service:null".
        if(serviceName == null || serviceName.equals("")){
            serviceName = "null";
        }
        if(methodName == null || methodName.equals("")){
            methodName = "null";
        }

        if(throwable!= null){
            // Set for every non-null throwable, memory errors included.
            misaRiaExceptionModel.setSourceStackTrace(MisaRiaUtil.getStringFromThrowable(throwable));
            // For memory errors only the file save runs. The error code, message and HTTP status
            // are not set here.
            if(throwable instanceof OutOfMemoryError){
                //OutOfMemoryError do not save error details - just save data to proper file
                MisaRiaMicroserviceContainer misaRiaMicroserviceContainer = MisaRiaMicroserviceContainer.getInstance();
                MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaMicroserviceContainer.getMisaRiaMicroserviceConfiguration();
                // This local name hides the field of the same name, so the file is keyed by the
                // configured microservice name.
                String microserviceName = misaRiaMicroserviceConfiguration.getMicroserviceName();
                try {
                    MisaRiaFileUtil.saveMicroserviceMemoryErrorContentToProperFile(microserviceName, MisaRiaFileMicroserviceUtil.MEMORY_ERROR_TYPE.OUT_OF_MEMORY_ERROR, throwable);
                }
                catch (Exception e)
                {
                    MisaRiaLogger misaRiaLogger = misaRiaSystemContainer.getMisaRiaLogger();
                    // A failed save is logged, and the model is still returned.
                    misaRiaLogger.log(32, LogMode.ERROR, "an unexpected error occurred during saving OutOfMemoryError details caused by:", e);
                }
            }
            else if(throwable instanceof StackOverflowError){
                //StackOverflowError do not save error details - just save data to proper file
                MisaRiaMicroserviceContainer misaRiaMicroserviceContainer = MisaRiaMicroserviceContainer.getInstance();
                MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration = misaRiaMicroserviceContainer.getMisaRiaMicroserviceConfiguration();
                String microserviceName = misaRiaMicroserviceConfiguration.getMicroserviceName();
                try {
                    MisaRiaFileUtil.saveMicroserviceMemoryErrorContentToProperFile(microserviceName, MisaRiaFileMicroserviceUtil.MEMORY_ERROR_TYPE.STACK_OVER_FLOW_ERROR, throwable);
                }
                catch (Exception e)
                {
                    MisaRiaLogger misaRiaLogger = misaRiaSystemContainer.getMisaRiaLogger();
                    misaRiaLogger.log(33, LogMode.ERROR, "an unexpected error occurred during saving StackOverflowError details caused by:", e);
                }
            }
            else if(throwable instanceof MisaRiaBaseErrorCodeException){
                MisaRiaBaseErrorCodeException misaRiaBaseErrorCodeException = (MisaRiaBaseErrorCodeException) throwable;
                String errorCode = misaRiaBaseErrorCodeException.getErrorCode();
                misaRiaExceptionModel.setErrorCode(errorCode);

                // The exception's own message serves as the default text handed to the producer
                // together with its parameters.
                errorMessage = misaRiaErrorMessageProducer.produceErrorMessage(errorCode, misaRiaBaseErrorCodeException.getMessage(), misaRiaBaseErrorCodeException.getMessageParamsArray(), locale);
                misaRiaExceptionModel.setErrorMessage(errorMessage);

                // The HTTP status is looked up by the exception's own error code.
                errorHttpResponseStatus = misaRiaErrorHttpResponseStatusProducer.produceErrorHttpResponseStatus(errorCode);
                misaRiaExceptionModel.setErrorHttpResponseStatus(errorHttpResponseStatus);

                // Each entry is read as a code String at index 0, a default message String at
                // index 1 and an Object[] of parameters at index 2. It is the same argument order
                // as the message call above, so an entry shorter than three elements or holding
                // other types throws here.
                List<Object[]> errorReasons = misaRiaBaseErrorCodeException.getErrorReasons();
                if(errorReasons!=null){
                    // The localized texts keep the order of the source list. A null list leaves
                    // the model's reasons unset, while an empty list sets an empty one.
                    List<String> targetErrorReasons = new ArrayList<>();
                    for(Object[] object : errorReasons){
                        String errorReason = misaRiaErrorMessageProducer.produceErrorMessage((String)object[0], (String)object[1], (Object[])object[2], locale);
                        targetErrorReasons.add(errorReason);
                    }
                    misaRiaExceptionModel.setErrorReasons(targetErrorReasons);
                }

                // Solutions use the same three-element entry layout as the reasons above.
                List<Object[]> errorSolutions = misaRiaBaseErrorCodeException.getErrorSolutions();
                if(errorSolutions!=null){
                    List<String> targetErrorSolutions = new ArrayList<>();
                    for(Object[] object : errorSolutions){
                        String errorSolution = misaRiaErrorMessageProducer.produceErrorMessage((String)object[0], (String)object[1], (Object[])object[2], locale);
                        targetErrorSolutions.add(errorSolution);
                    }
                    misaRiaExceptionModel.setErrorSolutions(targetErrorSolutions);
                }

                // The map is passed to the model as the exception returns it.
                misaRiaExceptionModel.setAdditionalErrorCodeMap(misaRiaBaseErrorCodeException.getAdditionalErrorCodeMap());
            }
            else {
                misaRiaExceptionModel.setErrorCode(EXCEPTION_CODE);
                // The whole throwable text is embedded in the message between begin and end
                // markers. For example, service "Orders" with method "" yields "...service:Orders
                // and method:null, error details from service:...".
                String exceptionMessage = MisaRiaUtil.getStringFromThrowable(throwable);
                errorMessage = "[exception handler message begin] unexpected error occurred while trying to execute service:" + serviceName + " and method:" + methodName + ", error details from service:" + exceptionMessage + " [exception handler message end]";
                misaRiaExceptionModel.setErrorMessage(errorMessage);
                errorHttpResponseStatus = misaRiaErrorHttpResponseStatusProducer.produceErrorHttpResponseStatus(EXCEPTION_CODE);
                misaRiaExceptionModel.setErrorHttpResponseStatus(errorHttpResponseStatus);
            }
        }
        else {
            misaRiaExceptionModel.setErrorCode(NULL_THROWABLE_CODE);
            // No parameters are passed, so the producer gets only the code, the default text and
            // the locale.
            errorMessage = misaRiaErrorMessageProducer.produceErrorMessage(NULL_THROWABLE_CODE, "an unexpected system error occurred and error message is empty", null, locale);
            misaRiaExceptionModel.setErrorMessage(errorMessage);
            errorHttpResponseStatus = misaRiaErrorHttpResponseStatusProducer.produceErrorHttpResponseStatus(NULL_THROWABLE_CODE);
            misaRiaExceptionModel.setErrorHttpResponseStatus(errorHttpResponseStatus);
        }

        return misaRiaExceptionModel;
    }

}
