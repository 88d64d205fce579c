/*
 * Runs one asynchronous task in a fire-and-forget way: the task id, microservice name, input bytes
 * and converter are taken from the args array, the input is converted, and the converted arrays
 * are handed to the shared load balancer on the QUEUE port. Whatever the balancer returns is
 * discarded, and doFunction always returns null, so a caller learns nothing of the outcome. Every
 * failure is only logged, tagged with the task id and microservice name. The balancer and logger
 * used here are fields inherited from the base class, which receives all constructor arguments.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.function.impl;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadLoadBalancer;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.helper.MisaRiaProcessInitManagerHelper;
import com.misaria.impl.process.manager.impl.ext.balancing.function.impl.base.MisaRiaAbstractBaseFunctionImpl;
import com.misaria.interfaces.balancer.exception.MisaRiaLoadBalancerException;
import com.misaria.interfaces.balancer.exception.MisaRiaNotConnectedWithServerException;
import com.misaria.interfaces.common.enums.PortType;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.multiprocess.process.MisaRiaOSProcessAsMicroserviceRuntimeDetails;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.util.Map;

/**
 * The type MisaRiaDoAsynchronousProcessFunctionImpl
 */
public class MisaRiaDoAsynchronousProcessFunctionImpl extends MisaRiaAbstractBaseFunctionImpl {

    /**
     * Instantiates a new MisaRiaDoAsynchronousProcessFunctionImpl
     */
    public MisaRiaDoAsynchronousProcessFunctionImpl(Map<String, MisaRiaJVMProcessConfiguration> localServerProcessConfigurationMap,
                                                   Map<String, MisaRiaOSProcessAsMicroserviceRuntimeDetails> processMap,
                                                   MisaRiaBaseLoadLoadBalancer misaRiaBaseLoadLoadBalancer,
                                                   MisaRiaProcessInitManagerHelper misaRiaProcessInitManagerHelper,
                                                   MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer,
                                                   Boolean isSilentErrorMessageMode, Boolean isSilentStackTraceMode) {
        // All maps, the balancer, the helper, the logger, the serializer and both silent-mode
        // flags are passed unchanged to the base class; this class declares no state of its own.
        super(localServerProcessConfigurationMap, processMap, misaRiaBaseLoadLoadBalancer, misaRiaProcessInitManagerHelper,
                misaRiaLogger, misaRiaSerializer, isSilentErrorMessageMode, isSilentStackTraceMode);
    }

    /**
     * The method do function
     *
     * @param args [0] - java.lang.String - asynchronousTaskId,
     *             [1] - java.lang.String - microservice name,
     *             [2] - byte[] - input data to executed microservice,
     *             [3] - com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter -  converter.
     * @return the object from function
     */
    @Override
    public <T> T doFunction(Object[] args) {
        //gets data
        String taskId = (String) args[0];
        // These casts run before the outer try, so a short args array or a value of the wrong type
        // throws straight out of doFunction instead of being logged.
        String microserviceName = (String) args[1];
        byte[] inputObjectByteArray = (byte[]) args[2];
        MisaRiaInputOutputConverter misaRiaInputOutputConverter = (MisaRiaInputOutputConverter) args[3];
        try {
            //converts data
            byte[][] convertedInputObjectByteArrays = null;
            try {
                // The converter turns the single input array into an array of byte arrays, and
                // that whole array is what the balancer receives.
                convertedInputObjectByteArrays = misaRiaInputOutputConverter.convertInputObject(inputObjectByteArray);
            } catch (Throwable th) {
                // A conversion failure ends the task at once and nothing is sent; because no
                // client waits for a reply, this log entry is the only trace of it.
                misaRiaLogger.log(2, LogMode.ERROR, "an unexpected error occurred during executing asynchronous task:" + taskId + " and converting input data to microservice:"
                        + microserviceName + " caused by:", th);
                return null;
            }
            //tries to send data to microservice
            try {
                // The output bytes this call returns are ignored, unlike the synchronous path,
                // which uses PortType.JLRMC and writes the reply to a socket.
                misaRiaBaseLoadLoadBalancer.sendMisaRiaInputParameterAndGetOutputParameterAsByteArray(
                        microserviceName, convertedInputObjectByteArrays, PortType.QUEUE);
            } catch (MisaRiaLoadBalancerException | MisaRiaNotConnectedWithServerException th) {
                // Only these two balancer exceptions are caught here; any other throwable from the
                // send reaches the outer catch and is logged under code 1 instead.
                misaRiaLogger.log(22, LogMode.ERROR, "an unexpected error occurred during executing asynchronous task:" + taskId + " and sending/getting data to/from microservice:" +
                        microserviceName + " caused by:", th);
            }
        } catch (Throwable th) {
            misaRiaLogger.log(1, LogMode.ERROR, "an unexpected error occurred during executing asynchronous task:" + taskId + " to microservice:" +
                    microserviceName + " caused by:", th);
        }
        return null;
    }
}
