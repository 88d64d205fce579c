/*
 * Static entry points to the socket protocols. Most methods hand the call straight to the
 * transmission or HTTP protocol singleton and add nothing of their own. The short-framed string
 * pair is done here with plain streams and carries 0 to 65535 bytes per message. Every failure,
 * I/O or otherwise, is rethrown as MisaRiaCommunicationProtocolUtilException with the socket in
 * the message and the original kept as cause.
 */
package com.misaria.impl.util.communication;

import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilNotConnectedException;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilReadTimeoutException;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.impl.util.communication.function.SerializeDeserializeFunction;
import com.misaria.impl.util.communication.function.TransformateInOutWithPrintStreamingFunction;
import com.misaria.impl.util.communication.protocol.http.MisaRiaCommunicationHttpProtocolUtil;
import com.misaria.impl.util.communication.protocol.transmission.MisaRiaCommunicationTransmissionProtocolUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Older static form of the protocol utils: int-framed byte arrays, packets, the print-streaming
 * exchange (all done by the present protocol singletons), and a short-framed pair (2-byte
 * big-endian length, then the bytes) used by the command console.
 */
public final class MisaRiaCommunicationProtocolUtil {

    /**
     * 0xFFFF is 65535, the largest value two unsigned bytes can hold and readUnsignedShort can
     * return.
     */
    private static final int MAX_SHORT_MESSAGE_SIZE = 0xFFFF;

    private MisaRiaCommunicationProtocolUtil() {
    }

    public static byte[] getByteArrayFromInputStreamBasedOnIntMessageSize(Socket socket) throws MisaRiaCommunicationProtocolUtilException {
        return MisaRiaCommunicationTransmissionProtocolUtil.getInstance().getByteArrayFromInputStreamBasedOnIntMessageSize(socket);
    }

    public static void sendByteArrayByOutputStreamBasedOnIntMessageSize(Socket socket, byte[] byteArray) throws MisaRiaCommunicationProtocolUtilException {
        MisaRiaCommunicationTransmissionProtocolUtil.getInstance().sendByteArrayByOutputStreamBasedOnIntMessageSize(socket, byteArray);
    }

    public static void sendByteArrayByOutputStreamAsPacket(Socket socket, byte[] byteArray) throws MisaRiaCommunicationProtocolUtilException {
        MisaRiaCommunicationHttpProtocolUtil.getInstance().sendByteArrayByOutputStreamAsPacket(socket, byteArray);
    }

    /**
     * Server side of the print-streaming exchange; the socket is closed afterwards.
     */
    public static void receivedAndSendObjectWithPrintStreamingAndSocketClosing(Socket socket,
                                                                               TransformateInOutWithPrintStreamingFunction transformateInOutWithPrintStreamingFunction) throws MisaRiaCommunicationProtocolUtilException {
        MisaRiaCommunicationTransmissionProtocolUtil.getInstance().receivedAndSendObjectWithPrintStreamingByOpenedSocketWithItsClosing(socket, transformateInOutWithPrintStreamingFunction);
    }

    /**
     * Client side of the print-streaming exchange over a socket opened and closed here.
     */
    public static Object sendAndReceiveObjectWithPrintStreamingAndOpeningClosingSocket(long readTimeout, String address, Integer port,
                                                                                       int socketConnectionTimeout, Object input,
                                                                                       PrintStreamFunction printStreamFunction,
                                                                                       SerializeDeserializeFunction serializeDeserializeFunction)
            throws MisaRiaCommunicationProtocolUtilException, MisaRiaCommunicationProtocolUtilNotConnectedException, MisaRiaCommunicationProtocolUtilReadTimeoutException {
        // Passes false where the entry point forwarder passes readTimeout > 0, so on this path
        // that flag is off whatever readTimeout is. This overload also takes no socket factory.
        return MisaRiaCommunicationTransmissionProtocolUtil.getInstance().sendAndReceiveObjectWithPrintStreamingAndSocketManaging(
                readTimeout, address, port, socketConnectionTimeout, input, false, printStreamFunction, serializeDeserializeFunction);
    }

    /**
     * Reads a 2-byte big-endian length and that many bytes, and decodes them as UTF-8.
     */
    public static String getStringFromInputStreamBasedOnShortMessageSize(Socket socket) throws MisaRiaCommunicationProtocolUtilException {
        try {
            // DataInputStream adds no buffering, so it reads nothing past this frame and later
            // reads on the socket still see the next bytes.
            DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
            // Takes the two length bytes high first and returns 0 to 65535; for example 01 02
            // gives 258.
            int size = dataInputStream.readUnsignedShort();
            byte[] bytes = new byte[size];
            // readFully blocks until all size bytes have arrived and throws EOFException if the
            // stream ends first, so a partial frame is never returned.
            dataInputStream.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable th) {
            // Catching Throwable turns every failure, including EOFException when the peer closes
            // early, into this checked exception with the cause kept.
            throw new MisaRiaCommunicationProtocolUtilException("an error occurred during reading short framed message from socket:" + socket + " caused by:", th);
        }
    }

    /**
     * Writes a 2-byte big-endian length and the bytes; at most 65535 bytes fit.
     */
    public static void sendByteArrayByOutputStreamBasedOnShortMessageSize(Socket socket, byte[] byteArray) throws MisaRiaCommunicationProtocolUtilException {
        // Checked before anything is written, so an oversized array leaves no partial frame on the
        // stream. An empty array passes and sends just the two zero length bytes.
        if (byteArray == null || byteArray.length > MAX_SHORT_MESSAGE_SIZE) {
            throw new MisaRiaCommunicationProtocolUtilException("byte array to send by socket:" + socket + " is null or longer than "
                    + MAX_SHORT_MESSAGE_SIZE + " bytes");
        }
        try {
            // The buffer collects the length bytes and the data so flush sends them together. It
            // is not closed, because closing it would close the socket's output stream.
            OutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
            // Example: 300 bytes (0x012C) writes 01 then 2C, the order readUnsignedShort expects
            // on the reading side.
            outputStream.write((byteArray.length >>> 8) & 0xFF);
            outputStream.write(byteArray.length & 0xFF);
            outputStream.write(byteArray);
            outputStream.flush();
        } catch (Throwable th) {
            throw new MisaRiaCommunicationProtocolUtilException("an error occurred during sending short framed message by socket:" + socket + " caused by:", th);
        }
    }
}
