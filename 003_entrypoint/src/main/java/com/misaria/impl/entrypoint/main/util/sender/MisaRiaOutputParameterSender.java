/*
 * Builds MisaRiaOutputParameter replies and writes them to a client socket. A reply is either an
 * error carrying a MisaRiaExceptionModel or a success carrying a task id as its result object.
 * Both paths serialize with the serializer from MisaRiaSystemContainer and send through the
 * int-message-size framing of MisaRiaCommunicationProtocolUtil. Neither method throws, because any
 * failure is only logged. The socket stays with the caller and is not closed here.
 */
package com.misaria.impl.entrypoint.main.util.sender;

import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.net.Socket;

public class MisaRiaOutputParameterSender {

    /**
     * Resolved once when the class loads, so the system container must already hold a logger
     * before this class is first touched.
     */
    private static MisaRiaLogger misaRiaLogger =  MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

    public static void sendErrorMessage(Socket remoteSocket, String errorMessage,
                                        String errorCode, String stackTrace) {
        // Failures while serializing or writing are caught as Throwable and only logged with the
        // message and code, so the caller never sees them and the client may get no reply at all.
        try {
            MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
            misaRiaExceptionModel.setErrorMessage(errorMessage);
            misaRiaExceptionModel.setErrorCode(errorCode);
            misaRiaExceptionModel.setSourceStackTrace(stackTrace);
            MisaRiaOutputParameter misaRiaOutputParameter = new MisaRiaOutputParameter();
            // The error flag tells the client to read the exception model instead of a result
            // object.
            misaRiaOutputParameter.setExecutedServiceError(true);
            misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
            // The serializer is fetched from the container on every call rather than cached like
            // the logger.
            MisaRiaSerializer misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
            byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
            MisaRiaCommunicationProtocolUtil.sendByteArrayByOutputStreamBasedOnIntMessageSize(remoteSocket,
                    misaRiaOutputParameterAsByteArray);
        } catch (Throwable th) {
            misaRiaLogger.log(1, LogMode.ERROR,
                    "an error occurred during sending error message:" + errorMessage + " with error code:" + errorCode +
                            " to client caused by:", th);
        }
    }



    /**
     * Acknowledges that an asynchronous task was accepted: the error flag is false and the task id
     * string is the result object, sent with the same framing and the same swallow-and-log failure
     * handling.
     */
    public static void sendCorrectAddedAsynchronousTaskStatus(Socket remoteSocket, String taskId) {
        try {
            MisaRiaOutputParameter misaRiaOutputParameter = new MisaRiaOutputParameter();
            misaRiaOutputParameter.setExecutedServiceError(false);
            misaRiaOutputParameter.setResultObject(taskId);
            MisaRiaSerializer misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
            byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
            MisaRiaCommunicationProtocolUtil.
                    sendByteArrayByOutputStreamBasedOnIntMessageSize(remoteSocket, misaRiaOutputParameterAsByteArray);
        } catch (Throwable th) {
            misaRiaLogger.log(2, LogMode.ERROR,
                    "an error occurred during sending correct executing status caused by:", th);
        }
    }


}
