/*
 * Turns a serialized MisaRiaOutputParameter into response chunks and writes them back to the
 * socket. convertOutputObject deserializes the bytes, or builds an error parameter when they are
 * null, and hands the result to the subclass hook
 * createProperTextMessageFromMisaRiaOutputParameter. The simpleCORSEnabled flag is fixed at
 * construction and read by subclasses through isSimpleCORSEnabled, to add an extra header chunk.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.http.base;

import com.misaria.impl.entrypoint.main.util.converter.io.exception.MisaRiaInputOutputConverterException;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.binary.MisaRiaBinaryInputOutputConverterImpl;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.IOException;
import java.net.Socket;

/**
 * Turns the serialized MisaRiaOutputParameter from a local microservice into HTTP response chunks.
 * Subclasses choose the body format.
 */
public abstract class MisaRiaBaseHttpInputOutputConverter extends MisaRiaBinaryInputOutputConverterImpl {

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private boolean simpleCORSEnabled;

    public MisaRiaBaseHttpInputOutputConverter(boolean simpleCORSEnabled) {
        this.simpleCORSEnabled = simpleCORSEnabled;
    }

    @Override
    public byte[][] convertOutputObject(byte[] outputObjectByteArray) {
        try {
            MisaRiaOutputParameter misaRiaOutputParameter;
            // A null payload still yields a response: a new parameter carrying a fixed error code
            // and message is passed to the subclass.
            if (outputObjectByteArray == null) {
                misaRiaOutputParameter = new MisaRiaOutputParameter();
                MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
                misaRiaExceptionModel.setErrorCode("com.misaria.impl.entrypoint.main.util.converter.io.exception.MisaRiaInputOutputConverterException.error.001");
                misaRiaExceptionModel.setErrorMessage("MisaRiaOutputParameter object from local microservice is null.");
                misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
            } else {
                // The class is passed in an Object[] as the serializer's type hint; the cast fails
                // if another type comes back.
                misaRiaOutputParameter = (MisaRiaOutputParameter) misaRiaSerializer.deserialize(outputObjectByteArray, new Object[]{MisaRiaOutputParameter.class});
            }
            return createProperTextMessageFromMisaRiaOutputParameter(misaRiaOutputParameter);
        } catch (Throwable t) {
            throw new MisaRiaInputOutputConverterException(
                    "unexpected error occurred during convert output object caused by:", t);
        }
    }

    protected abstract byte[][] createProperTextMessageFromMisaRiaOutputParameter(MisaRiaOutputParameter misaRiaOutputParameter)
            throws MisaRiaInputOutputConverterException;

    @Override
    public void writeToOutputStream(byte[] outputObjectByteArray, Socket socket) throws IOException {
        try {
            // Sends the bytes as a packet, not with the size-based helper the binary parent uses.
            MisaRiaCommunicationProtocolUtil.sendByteArrayByOutputStreamAsPacket(socket, outputObjectByteArray);
        } catch (MisaRiaCommunicationProtocolUtilException e) {
            // The failure is logged and swallowed, so the caller sees the write as done.
            misaRiaLogger.log(2, LogMode.ERROR, "an error occurred during send message to client caused by:", e);
        }

    }

    public boolean isSimpleCORSEnabled() {
        return simpleCORSEnabled;
    }
}
