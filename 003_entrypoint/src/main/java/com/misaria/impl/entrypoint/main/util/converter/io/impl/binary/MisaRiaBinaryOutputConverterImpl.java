/*
 * Output converter for the binary channel. It passes the serialized result bytes through unchanged
 * as one chunk and writes them to the socket with the JLRMC protocol util's int-message-size send.
 * The serializer, logger and protocol util are protected so the HTTP subclass can reuse them.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.binary;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.protocol.jlrmc.MisaRiaCommunicationJlrmcProtocolUtil;
import com.misaria.interfaces.entrypoint.converter.MisaRiaOutputConverter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.IOException;
import java.net.Socket;

public class MisaRiaBinaryOutputConverterImpl implements MisaRiaOutputConverter {
    protected MisaRiaSerializer misaRiaSerializer;
    protected MisaRiaLogger misaRiaLogger;
    protected MisaRiaCommunicationJlrmcProtocolUtil misaRiaCommunicationJlrmcProtocolUtil;

    /**
     * All collaborators come from the system container and the protocol singleton at construction
     * time, so the container must be set up before any instance is created.
     */
    public MisaRiaBinaryOutputConverterImpl() {
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
        this.misaRiaCommunicationJlrmcProtocolUtil = MisaRiaCommunicationJlrmcProtocolUtil.getInstance();
    }

    @Override
    public byte[][] convertOutputObject(byte[] outputObjectByteArray) {
        // The input is not copied: the result is a one-element array holding the same reference. A
        // null input gives {null}.
        return new byte[][] { outputObjectByteArray };
    }

    @Override
    public void writeToOutputStream(byte[] outputObjectByteArray, Socket socket) throws IOException {
        try {
            this.misaRiaCommunicationJlrmcProtocolUtil.sendByteArrayByOutputStreamBasedOnIntMessageSize(socket, outputObjectByteArray);
        } catch (MisaRiaCommunicationProtocolUtilException e) {
            // The protocol util's exception is rewrapped so the method fits the interface's
            // IOException signature, and the original is kept as the cause.
            throw new IOException("an error occurred during sending byte array by output stream caused by:", e);
        }
    }
}
