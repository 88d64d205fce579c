/*
 * Base for HTTP output converters. convertOutputObject deserializes the microservice's result
 * bytes into a MisaRiaOutputParameter, or builds an error parameter when there are no bytes. It
 * then hands that parameter to the subclass's createProperTextMessageFromMisaRiaOutputParameter,
 * which renders the HTTP text chunks. writeToOutputStream sends the bytes as a packet through the
 * HTTP protocol util instead of the binary length-prefixed send. The serializer and logger are
 * inherited from the binary converter, and the CORS flag is stored only for subclasses to read.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.http.base;

import com.misaria.impl.entrypoint.main.util.converter.io.exception.MisaRiaInputOutputConverterException;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.binary.MisaRiaBinaryOutputConverterImpl;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.protocol.http.MisaRiaCommunicationHttpProtocolUtil;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.IOException;
import java.net.Socket;

public abstract class MisaRiaBaseHttpOutputConverter extends MisaRiaBinaryOutputConverterImpl {
    /**
     * Set once in the constructor and read by subclasses through isSimpleCORSEnabled.
     */
    private boolean simpleCORSEnabled;
    private MisaRiaCommunicationHttpProtocolUtil misaRiaCommunicationHttpProtocolUtil;

    public MisaRiaBaseHttpOutputConverter(boolean isSimpleCORSEnabled) {
        this.simpleCORSEnabled = isSimpleCORSEnabled;
        this.misaRiaCommunicationHttpProtocolUtil = MisaRiaCommunicationHttpProtocolUtil.getInstance();
    }

    @Override
    public byte[][] convertOutputObject(byte[] outputObjectByteArray) {
        try {
            MisaRiaOutputParameter misaRiaOutputParameter;
            // A null input does not throw. It becomes an output parameter whose exception model
            // has a fixed error code and message, so the client still gets a rendered error
            // response.
            if (outputObjectByteArray == null) {
                misaRiaOutputParameter = new MisaRiaOutputParameter();
                MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
                misaRiaExceptionModel.setErrorCode("com.misaria.impl.entrypoint.main.util.converter.io.exception.MisaRiaInputOutputConverterException.error.001");
                misaRiaExceptionModel.setErrorMessage("MisaRiaOutputParameter object from local microservice is null.");
                misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
            } else {
                // The class argument tells the serializer the target type. If the bytes hold some
                // other type, the cast throws ClassCastException, which the catch below wraps.
                misaRiaOutputParameter = (MisaRiaOutputParameter) this.misaRiaSerializer.deserialize(outputObjectByteArray, new Object[]{MisaRiaOutputParameter.class});
            }

            return createProperTextMessageFromMisaRiaOutputParameter(misaRiaOutputParameter);
        } catch (Throwable t) {
            throw new MisaRiaInputOutputConverterException("unexpected error occurred during convert output object caused by:", t);
        }
    }

    @Override
    public void writeToOutputStream(byte[] outputObjectByteArray, Socket socket) throws IOException {
        try {
            misaRiaCommunicationHttpProtocolUtil.sendByteArrayByOutputStreamAsPacket(socket, outputObjectByteArray);
        } catch (MisaRiaCommunicationProtocolUtilException e) {
            // The failure is logged and the method returns normally. Unlike the binary parent, no
            // IOException reaches the caller.
            this.misaRiaLogger.log(2, LogMode.ERROR, "an error occurred during send message to client caused by:", e);
        }
    }

    /**
     * Subclasses turn the parameter, whether a real result or the synthesized error, into the byte
     * chunks sent back to the client.
     */
    protected abstract byte[][] createProperTextMessageFromMisaRiaOutputParameter(MisaRiaOutputParameter misaRiaOutputParameter) throws MisaRiaInputOutputConverterException;

    public boolean isSimpleCORSEnabled() {
        return simpleCORSEnabled;
    }
}
