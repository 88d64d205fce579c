/*
 * Serves one synchronous request on a client socket. The input is converted, sent to the named
 * microservice through the load balancer on the JLRMC port, and the reply is converted and written
 * back chunk by chunk. A failure at any step becomes a serialized error output parameter written
 * to the same socket through sendProcessError, after which the method returns. The finally block
 * then uses reflection on the socket's runtime class to either close the socket or mark the
 * keep-alive connection as finished. The result reaches the client only through the socket;
 * doFunction itself always returns null.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base.MisaRiaAbstractBaseFunctionImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.balancer.exception.MisaRiaLoadBalancerException;
import com.misaria.interfaces.balancer.exception.MisaRiaNotConnectedWithServerException;
import com.misaria.interfaces.common.enums.PortType;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.multiprocess.exception.MisaRiaProcessManagerException;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;

/**
 * The type MisaRiaDoProcessFunctionImpl
 */
public class MisaRiaDoProcessFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {

    /**
     * Sent to the client in place of the real message when isSilentErrorMessageMode is set; the
     * log still receives the real message.
     */
    protected static final String DEFAULT_SILENT_ERROR_MESSAGE =
            "unexpected error occurred during execute request, server is in silent error mode, see logs for details";

    /**
     * Instantiates a new MisaRiaDoProcessFunctionImpl
     */
    public MisaRiaDoProcessFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap,
                                       Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap,
                                       MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                       MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper,
                                       MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer,
                                       Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode) {
        // All constructor arguments go to the base class, which supplies the balancer, logger,
        // serializer and silent-mode flags used below.
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper,
                misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    /**
     * The method do function
     *
     * @param args [0] - java.lang.String - microservice name,
     *             [1] - java.net.Socket - remote client socket,
     *             [2] - byte[] - input data to executed microservice,
     *             [3] - com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter -  converter.
     * @return the object from function
     */
    @Override
    public <T> T doFunction(Object[] args) {
        //gets data
        String processName = (String) args[0];
        // A null socket would make the finally block fail at getClass, and that failure is logged
        // there rather than thrown.
        Socket remoteSocket = (Socket) args[1];
        byte[] inputObjectByteArray = (byte[]) args[2];
        // These casts come before the try, so a wrong type or a short args array throws before the
        // finally is in place, and the socket is then neither closed nor marked.
        MisaRiaInputOutputConverter misaRiaInputOutputConverter = (MisaRiaInputOutputConverter) args[3];
        try {
            //converts data
            byte[][] convertedInputObjectByteArrays = null;
            try {
                convertedInputObjectByteArrays = misaRiaInputOutputConverter.convertInputObject(inputObjectByteArray);
            } catch (Throwable th) {
                // Code 001 marks an input conversion failure; the client receives an error model
                // instead of a result, and the microservice is never called.
                sendProcessError(processName, "an unexpected error occurred during converting input data to microservice:" + processName,
                        "com.misaria.impl.microservice.manager.balancing.MisaRiaBalancingProcessManagerImpl.error.001",
                        th, remoteSocket, misaRiaInputOutputConverter);
                return null;
            }
            //tries to send data to microservice
            byte[] outputObjectByteArray = null;
            try {
                // Blocks until the microservice's output bytes come back, or until one of the two
                // caught balancer exceptions is thrown.
                outputObjectByteArray = misaRiaBaseLoadLoadBalancer.sendMisaRiaInputParameterAndGetOutputParameterAsByteArray(
                        processName, convertedInputObjectByteArrays, PortType.JLRMC);
            } catch (MisaRiaLoadBalancerException | MisaRiaNotConnectedWithServerException th) {
                sendProcessError(processName, "an unexpected error occurred during sending/getting data to/from microservice:" + processName,
                        "com.misaria.impl.microservice.manager.balancing.MisaRiaBalancingProcessManagerImpl.error.002",
                        th, remoteSocket, misaRiaInputOutputConverter);
                return null;
            }
            //converts output object data
            byte[][] convertedOutputObjectByteArrays = null;
            try {
                // Only Exception is caught here, so an Error from the converter skips the error
                // reply, runs the finally block, and then propagates out of doFunction.
                convertedOutputObjectByteArrays = misaRiaInputOutputConverter.convertOutputObject(outputObjectByteArray);
            } catch (Exception e) {
                sendProcessError(processName, "an unexpected error occurred during converting output data from microservice:" + processName,
                        "com.misaria.impl.microservice.manager.balancing.MisaRiaBalancingProcessManagerImpl.error.003",
                        e, remoteSocket, misaRiaInputOutputConverter);
                return null;
            }

            try {
                // Chunks are written in array order; if a write fails partway, the chunks already
                // written stay on the stream and the error reply follows them.
                for (byte[] convertedOutputObjectByteArray : convertedOutputObjectByteArrays) {
                    misaRiaInputOutputConverter.writeToOutputStream(convertedOutputObjectByteArray, remoteSocket);
                }
            } catch (IOException e) {
                // A failed write to the client is answered by another write attempt to the same
                // socket; if that also fails, the inner sendProcessError throws and the outer
                // overload logs it.
                sendProcessError(processName, "an unexpected error occurred during sending data to remote client from microservice:" + processName,
                        "com.misaria.impl.microservice.manager.balancing.MisaRiaBalancingProcessManagerImpl.error.003",
                        e, remoteSocket, misaRiaInputOutputConverter);
                return null;
            }

        } finally {
            //finally closes socket, or marks connection as finished in keep alive over net protocol mode
            try {
                // getClass returns the concrete socket class. A plain java.net.Socket has no
                // isKeepAliveOverNetProtocol method, so getMethod throws NoSuchMethodException,
                // which is caught below, and the socket is left open.
                Class objectClass = remoteSocket.getClass();
                Method method = objectClass.getMethod("isKeepAliveOverNetProtocol");
                // The reflective result is unboxed, so a null return throws here and is caught
                // below.
                boolean isKeepAliveOverNetProtocol = (Boolean) method.invoke(remoteSocket);
                if (!isKeepAliveOverNetProtocol) {
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(remoteSocket, true);
                    // Checking the mode first avoids building the message string when debug
                    // logging is off.
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(2, LogMode.DEBUG, "socket:" + remoteSocket + " closed because is not in keep alive over net protocol mode");
                    }
                } else {
                    // In keep-alive mode the socket stays open, and this flag records on the
                    // socket object that the current request is finished.
                    method = objectClass.getMethod("setFinishConnectionOnKeepAliveOverNetProtocol", boolean.class);
                    method.invoke(remoteSocket, Boolean.TRUE);
                    if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                        misaRiaLogger.log(22, LogMode.DEBUG, "socket:" + remoteSocket + " will not close because is in keep alive over net protocol mode");
                    }
                }
            } catch (Throwable th) {
                // Failures here are only logged, so they never replace an exception already
                // propagating out of the try block.
                misaRiaLogger.log(23, LogMode.ERROR, "an unexpected error occurred during finishing doProcess method caused by:", th);
            }
        }
        return null;
    }

    /**
     * The method send process error
     *
     * @param processName              the name of microservice
     * @param errorMessage             the error message
     * @param errorCode                the error code
     * @param th                       the occurred throwable
     * @param remoteSocket             the socket
     * @param misaRiaInputOutputConverter converter
     */
    private void sendProcessError(String processName, String errorMessage, String errorCode, Throwable th,
                                  Socket remoteSocket, MisaRiaInputOutputConverter misaRiaInputOutputConverter) {
        // The log gets the original message and the full throwable before any silent-mode
        // substitution happens.
        misaRiaLogger.log(3, LogMode.ERROR,
                errorMessage + ", caused by:", th);
        String stackTrace = null;
        // For example, with silent error mode on, a "converting input data" failure reaches the
        // client as DEFAULT_SILENT_ERROR_MESSAGE but still carries its own error code.
        if (isSilentErrorMessageMode) {
            errorMessage = DEFAULT_SILENT_ERROR_MESSAGE;
        }
        // With silent stack trace mode on, stackTrace stays null, and the model's source stack
        // trace is sent as null.
        if (!isSilentStackTraceMode) {
            stackTrace = MisaRiaUtil.getStringFromThrowable(th);
        }
        try {
            // stackTrace is declared as String, so this call resolves to the String overload, not
            // back to this method.
            sendProcessError(processName, errorMessage, errorCode, stackTrace, remoteSocket, misaRiaInputOutputConverter);
        } catch (Exception e) {
            // The inner overload wraps every failure in a RuntimeException, which lands here and
            // is only logged; doFunction then returns and its finally still runs.
            misaRiaLogger.log(32, LogMode.ERROR, "an error occurred during sending error message caused by:", e);
        }
    }

    /**
     * The method send process error
     *
     * @param processName              the name of microservice
     * @param errorMessage             the error message
     * @param errorCode                the error code
     * @param stackTrace               the stack trace of occurred throwable
     * @param remoteSocket             the socket
     * @param misaRiaInputOutputConverter converter
     * @throws MisaRiaProcessManagerException the com.misaria.interfaces.manager.multiprocess.exception.MisaRiaProcessManagerException
     */
    private void sendProcessError(String processName, String errorMessage, String errorCode, String stackTrace, Socket remoteSocket,
                                  MisaRiaInputOutputConverter misaRiaInputOutputConverter) throws MisaRiaProcessManagerException {
        try {
            MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
            misaRiaExceptionModel.setErrorMessage(errorMessage);
            misaRiaExceptionModel.setErrorCode(errorCode);
            misaRiaExceptionModel.setSourceStackTrace(stackTrace);

            MisaRiaOutputParameter misaRiaOutputParameter = new MisaRiaOutputParameter();
            // The monitoring id is read from a thread-local, so this call must run on the thread
            // that is handling the request.
            misaRiaOutputParameter.setMonitoringId(MisaRiaUtil.getMonitoringIdFromThreadLocal());
            // This flag, together with the exception model, is what marks the reply as an error
            // rather than a normal result.
            misaRiaOutputParameter.setExecutedServiceError(true);
            misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
            byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);

            // The error parameter goes through the same output conversion as a normal reply, so
            // the client decodes both with the same framing.
            byte[][] convertedOutputObjectByteArrays = misaRiaInputOutputConverter.convertOutputObject(misaRiaOutputParameterAsByteArray);

            for (byte[] convertedOutputObjectByteArray : convertedOutputObjectByteArrays) {
                misaRiaInputOutputConverter.writeToOutputStream(convertedOutputObjectByteArray, remoteSocket);
            }
        } catch (SocketException se) {
            // A SocketException gets its own message pointing at a timeout or a closed client
            // connection; both branches wrap the cause in an unchecked RuntimeException.
            throw new RuntimeException("an socket error occurred (information threadExecutingTimeOut property on this server (maybe control thread closed server socket because timeout occurred) or client closed the connection) during send data to client from microservice:"
                    + processName + " caused by:", se);
        } catch (Throwable th) {
            throw new RuntimeException("an unexpected error occurred during send data to client from microservice:"
                    + processName + " caused by:", th);
        }
    }
}
