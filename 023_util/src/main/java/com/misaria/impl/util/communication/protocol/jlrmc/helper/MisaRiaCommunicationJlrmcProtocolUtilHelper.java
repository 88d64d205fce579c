/*
 * Reports a failure to the remote side of a socket as a normal protocol reply. The message, code
 * and stack trace go into an exception model, which is wrapped in an output parameter marked as a
 * service error. That parameter is serialized with the serializer held by MisaRiaSystemContainer
 * and sent through the shared JLRMC protocol util. Both the helper and the util it sends through
 * are single instances built at class load, and the method keeps no state between calls.
 */
package com.misaria.impl.util.communication.protocol.jlrmc.helper;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.protocol.jlrmc.MisaRiaCommunicationJlrmcProtocolUtil;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.net.Socket;

/**
 * Class provides helper methods for MisaRia RMC communication protocol implementation
 */
public class MisaRiaCommunicationJlrmcProtocolUtilHelper {

    /**
     * Singleton instance of this class instantiated when class is loaded
     */
    private static MisaRiaCommunicationJlrmcProtocolUtilHelper instance = new MisaRiaCommunicationJlrmcProtocolUtilHelper();
    /**
     * Instance of MisaRiaCommunicationJlrmcProtocolUtil used to send data to remote
     */
    private MisaRiaCommunicationJlrmcProtocolUtil misaRiaCommunicationJlrmcProtocolUtil = MisaRiaCommunicationJlrmcProtocolUtil.getInstance();

    /**
     * Hidden constructor of this class intended to disable possibility of class instantiation
     */
    private MisaRiaCommunicationJlrmcProtocolUtilHelper() {
    }

    /**
     * Method returns singleton instance of this class
     *
     * @return singleton instance of MisaRiaCommunicationJlrmcProtocolUtilHelper class
     */
    public static MisaRiaCommunicationJlrmcProtocolUtilHelper getInstance() {
        return instance;
    }

    /**
     * Method sends error message as MisaRiaOutputParameter
     *
     * @param remoteSocket remote socket for sending data to remote
     * @param errorMessage error message to send
     * @param errorCode error code to send
     * @param stackTrace stack trace to send to remote
     * @throws MisaRiaCommunicationProtocolUtilException thrown when an error occurred during sending error message to remote
     */
    public void sendErrorMessageAsMisaRiaOutputParameter(Socket remoteSocket, String errorMessage, String errorCode, String stackTrace) throws MisaRiaCommunicationProtocolUtilException {

        try {
            // The values are stored as given; none of them is checked for null here.
            MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
            misaRiaExceptionModel.setErrorMessage(errorMessage);
            misaRiaExceptionModel.setErrorCode(errorCode);
            misaRiaExceptionModel.setSourceStackTrace(stackTrace);

            MisaRiaOutputParameter misaRiaOutputParameter = new MisaRiaOutputParameter();
            // Marks the reply as a failed service call; the exception model set next carries the
            // details.
            misaRiaOutputParameter.setExecutedServiceError(true);
            misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);

            // The serializer is looked up in the container on every call, so the bytes follow
            // whatever serializer the container holds at that moment.
            MisaRiaSerializer misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
            byte[] misaRiaOutputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaOutputParameter);
            // The serialized bytes become the payload of a protocol input, which is the form the
            // util's send method takes.
            MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput.Builder().input(misaRiaOutputParameterAsByteArray).createMisaRiaCommunicationProtocolInput();
            misaRiaCommunicationJlrmcProtocolUtil.send(remoteSocket, misaRiaCommunicationProtocolInput);
        } catch (Throwable th) {
            // Any throwable, whether from serialization or from the socket write, is wrapped
            // together with the message and code, so the caller sees one checked exception type
            // and can tell which error failed to go out.
            throw new MisaRiaCommunicationProtocolUtilException("an error occurred during sending error message:" + errorMessage + " with error code:" + errorCode + " to client caused by:", th);
        }
    }

}
