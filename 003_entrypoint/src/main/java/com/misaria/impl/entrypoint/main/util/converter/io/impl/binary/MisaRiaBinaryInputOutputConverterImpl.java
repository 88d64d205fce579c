/*
 * Passes serialized objects through unchanged and writes them to a client socket. Each convert
 * method wraps the given bytes as the only element of a byte[][]. writeToOutputStream sends them
 * with the size-based protocol helper. The logger and serializer are taken from the system
 * container singleton and kept in protected fields, so the HTTP subclasses can reuse them.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.binary;

import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.io.IOException;
import java.net.Socket;

public class MisaRiaBinaryInputOutputConverterImpl implements MisaRiaInputOutputConverter {

    protected MisaRiaSerializer misaRiaSerializer;
    protected MisaRiaLogger misaRiaLogger;

    /**
     * Both services are read from MisaRiaSystemContainer at construction, so the container must
     * already hold them before any converter is created.
     */
    public MisaRiaBinaryInputOutputConverterImpl() {
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
    }

    /**
     * Identity conversion: the result is one chunk holding exactly the given array, with no copy;
     * null gives an array whose only element is null.
     */
    @Override
    public byte[][] convertOutputObject(byte[] outputObjectByteArray) {
        return new byte[][]{outputObjectByteArray};
    }

    public byte[][] convertInputObject(byte[] inputObjectByteArray) {
        return new byte[][]{inputObjectByteArray};
    }


    @Override
    public void writeToOutputStream(byte[] outputObjectByteArray, Socket socket) throws IOException {
        try {
            MisaRiaCommunicationProtocolUtil.sendByteArrayByOutputStreamBasedOnIntMessageSize(socket, outputObjectByteArray);
        } catch (MisaRiaCommunicationProtocolUtilException e) {
            // The protocol helper's own exception is wrapped in IOException, so a send failure
            // reaches the caller; the HTTP subclass overrides this and only logs it.
            throw new IOException("an error occurred during sending byte array by output stream caused by:", e);
        }
    }
}
