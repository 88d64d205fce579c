/*
 * Turns an error message, error code and throwable into a serialized output parameter that is
 * marked as a failed service call, and writes it to a socket under a given control tag. The
 * throwable is stored in an exception model, which is attached to the output parameter. The
 * serializer comes from the system container, and the frame is written by the shared queue
 * protocol utility's inherited send.
 */
package com.misaria.impl.util.communication.protocol.queue.helper;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.protocol.queue.MisaRiaCommunicationQueueProtocolUtil;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.net.Socket;

public class MisaRiaCommunicationQueueProtocolUtilHelper
{
    private static MisaRiaCommunicationQueueProtocolUtilHelper instance=new MisaRiaCommunicationQueueProtocolUtilHelper();
    /**
     * The shared queue protocol utility, whose inherited send writes the framed message.
     */
    private MisaRiaCommunicationQueueProtocolUtil misaRiaCommunicationQueueProtocolUtil=MisaRiaCommunicationQueueProtocolUtil.getInstance();
    private MisaRiaCommunicationQueueProtocolUtilHelper()
    {}
    public static MisaRiaCommunicationQueueProtocolUtilHelper getInstance()
    {
        return instance;
    }
    /**
     * This method does not close the socket; the caller keeps it.
     */
    public void sendErrorMessageAsMisaRiaOutputParameterWithControlTag(Socket remoteSocket, byte controlTag,String errorMessage,String errorCode,Throwable _th)throws MisaRiaCommunicationProtocolUtilException
    {
        try
        {
            MisaRiaExceptionModel misaRiaExceptionModel=new MisaRiaExceptionModel();
            misaRiaExceptionModel.setErrorMessage(errorMessage);
            misaRiaExceptionModel.setErrorCode(errorCode);
            // The same throwable is stored twice, once as a byte array and once as stack trace
            // text.
            misaRiaExceptionModel.setThrowableAsByteArray(MisaRiaUtil.getByteArrayFromObject(_th));
            misaRiaExceptionModel.setSourceStackTrace(MisaRiaUtil.getStringFromThrowable(_th));
            MisaRiaOutputParameter misaRiaOutputParameter=new MisaRiaOutputParameter();
            // This flag marks the parameter as an error result; no normal output value is set.
            misaRiaOutputParameter.setExecutedServiceError(true);
            misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
            MisaRiaSerializer misaRiaSerializer= MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
            byte[] misaRiaOutputParameterAsByteArray=misaRiaSerializer.serialize(misaRiaOutputParameter);
            MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput=new MisaRiaCommunicationProtocolInput();
            misaRiaCommunicationProtocolInput.setInput(misaRiaOutputParameterAsByteArray);
            misaRiaCommunicationProtocolInput.setControlTag(controlTag);
            misaRiaCommunicationQueueProtocolUtil.send(remoteSocket,misaRiaCommunicationProtocolInput);
        }catch(Throwable th)
        {
            // Any failure, including one from serialization or from the write, is wrapped together
            // with the original message and code, so the caller can tell which error could not be
            // delivered.
            throw new MisaRiaCommunicationProtocolUtilException("an error occurred during sending error message:"+errorMessage+" with error code:"+errorCode+" to client caused by:",th);
        }
    }
}
