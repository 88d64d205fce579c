/*
 * Relays one request from a remote socket to a microservice and relays its reply back, reading a
 * length-prefixed binary frame field by field. The remote's header, control tag, transmission
 * token, microservice name and one further field are read in full. The name then picks the
 * microservice socket through the supplied open function, and a rebuilt header carrying this
 * server's name is written to that socket. The remaining request fields and all reply fields are
 * streamed through in chunks no larger than the configured buffer size, and the microservice
 * socket is handed to the close function whatever the outcome.
 */
package com.misaria.impl.util.communication.protocol.proxy;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.bytes.MisaRiaByteUtil;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilNoInputDataAvailableException;
import com.misaria.impl.util.communication.function.CloseMicroserviceSocketFunction;
import com.misaria.impl.util.communication.function.OpenMicroserviceSocketFunction;
import com.misaria.impl.util.communication.protocol.common.MisaRiaCommunicationCommonProtocolUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Class provides util methods for MisaRia proxy communication protocol implementation
 */
public class MisaRiaCommunicationProxyProtocolUtil extends MisaRiaCommunicationCommonProtocolUtil {

    /**
     * Server name used if given server name is null
     */
    private static final String UNKNOWN_SERVER_NAME = "unknown";

    /**
     * Method proxies communication between server and microservice
     *
     * @param remoteSocket                  remote socket
     * @param serverName                    server name sent to microservice
     * @param openMicroserviceSocketFunction function used to open connection with microservice, has as parameter microservice name, returns open socket with microservice
     * @param closeMicroserviceSocketFunction function used to close microservice socket, has as parameter microservice socket
     * @throws MisaRiaCommunicationProtocolUtilException thrown when proxy communication failed
     */
    public void doProxy(Socket remoteSocket, String serverName, OpenMicroserviceSocketFunction openMicroserviceSocketFunction, CloseMicroserviceSocketFunction closeMicroserviceSocketFunction) throws MisaRiaCommunicationProtocolUtilException {
        // A null server name is replaced so that the name field sent to the microservice always
        // has a string to encode.
        if (serverName == null) {
            serverName = UNKNOWN_SERVER_NAME;
        }
        // Declared outside the try so the finally block can pass it to the close function; it is
        // still null there if the failure happens before the socket is opened.
        Socket microserviceSocket = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        // Upper bound on the chunk buffer used when streaming fields through; it is read once per
        // call.
        int binaryProtocolBufferSizeInBytes = MisaRiaSystemContainer.getInstance().getBinaryProtocolBufferSizeInBytes();
        try {
            InputStream inputStream = remoteSocket.getInputStream();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            // Each length prefix is four bytes turned into an int by MisaRiaByteUtil, and this
            // array is reused for every prefix on the request side.
            byte[] streamSize = new byte[4];
            for (int i = 0; i < 4; i++) {
                streamSize[i] = (byte) bufferedInputStream.read();
            }
            // A negative total size is taken to mean that no request data arrived, and a size
            // above the configured maximum is rejected before any buffer is sized from it.
            int available = MisaRiaByteUtil.bytesToInt(streamSize);
            if (available < 0) {
                throw new MisaRiaCommunicationProtocolUtilNoInputDataAvailableException("no bytes to read max element size are available to read - received bytes:" + Arrays.toString(streamSize) + ", probable cause is too much network load on the operating system, " + "socket properties:" + remoteSocket + ", the answer to output stream should not be sent caused by remote socket is closed, " + "increase operating system resources like amount of available open sockets and operating memory if needed");
            }
            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes()) {
                throwMaxExceededBytesException(available, streamSize);
            }
            // The announced total serves only as the initial capacity of the buffer that collects
            // the token and name bytes.
            byteArrayOutputStream = new ByteArrayOutputStream(available);
            int readingBytes = 0;
            // read control tag from original server
            byte controlTag = (byte) bufferedInputStream.read();
            // Stays null when the token length is zero or negative, and in that case a zero length
            // is sent onward in its place.
            byte[] transmissionTokenAsByteArray = null;
            // read transmission token from original server
            for (int i = 0; i < 4; i++) {
                streamSize[i] = (byte) bufferedInputStream.read();
            }
            available = MisaRiaByteUtil.bytesToInt(streamSize);
            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes()) {
                throwMaxExceededBytesException(available, streamSize);
            }
            if (available > 0) {
                // The loop reads until exactly the announced count has been collected, because one
                // read may return fewer bytes; a 10-byte token may arrive as reads of 6 and 4.
                byte[] buffer = new byte[available];
                readingBytes = 0;
                do {
                    int packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);
                    if (packSize != -1) {
                        readingBytes += packSize;
                        byteArrayOutputStream.write(buffer, 0, packSize);
                        byteArrayOutputStream.flush();
                    }
                    // Stopping at end of stream is needed here, because a read returning -1 would
                    // otherwise never advance readingBytes.
                    if (packSize == -1) {
                        throw new MisaRiaCommunicationProtocolUtilNoInputDataAvailableException("end of stream reached before all announced bytes were read - received bytes:" + readingBytes + " of " + available + ", socket properties:" + remoteSocket);
                    }
                } while (readingBytes < available);
                transmissionTokenAsByteArray = byteArrayOutputStream.toByteArray();
            }
            // Reset so the name bytes collected next do not land after the token bytes in the same
            // buffer.
            byteArrayOutputStream.reset();
            byte[] microserviceNameAsByteArray = null;
            String microserviceName = null;
            for (int i = 0; i < 4; i++) {
                streamSize[i] = (byte) bufferedInputStream.read();
            }
            available = MisaRiaByteUtil.bytesToInt(streamSize);
            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes()) {
                throwMaxExceededBytesException(available, streamSize);
            }
            if (available > 0) {
                byte[] buffer = new byte[available];
                readingBytes = 0;
                do {
                    int packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);
                    if (packSize != -1) {
                        readingBytes += packSize;
                        byteArrayOutputStream.write(buffer, 0, packSize);
                        byteArrayOutputStream.flush();
                    }
                } while (readingBytes < available);
                microserviceNameAsByteArray = byteArrayOutputStream.toByteArray();
                // The name is decoded as UTF text; with a zero length it stays null, and null is
                // what the open function then receives.
                microserviceName = MisaRiaByteUtil.bytesToStringUTF(microserviceNameAsByteArray);
            }
            byteArrayOutputStream.reset();
            // read and skip next field
            for (int i = 0; i < 4; i++) {
                streamSize[i] = (byte) bufferedInputStream.read();
            }
            available = MisaRiaByteUtil.bytesToInt(streamSize);
            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes()) {
                throwMaxExceededBytesException(available, streamSize);
            }
            // The field's bytes are read only to move the stream past them; nothing is kept except
            // its length prefix in streamSize, which is the first thing written to the
            // microservice.
            if (available > 0) {
                byte[] buffer = new byte[available];
                readingBytes = 0;
                do {
                    int packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);
                    if (packSize != -1) {
                        readingBytes += packSize;
                    }
                } while (readingBytes < available);
            }
            // The microservice is chosen only now, once the token and name are known; if this
            // throws, microserviceSocket stays null for the finally block.
            microserviceSocket = openMicroserviceSocketFunction.getSocket(microserviceName);
            OutputStream outputStream = microserviceSocket.getOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
            // sending last read size bytes to microservice
            bufferedOutputStream.write(streamSize);
            bufferedOutputStream.flush();
            // sending control tag to microservice
            bufferedOutputStream.write(controlTag);
            bufferedOutputStream.flush();
            // sending transmission token
            if (transmissionTokenAsByteArray != null) {
                // The token is re-prefixed with its actual length, which equals the length read
                // from the remote because exactly that many bytes were collected.
                byte[] byteArraySizeAsByteArray = MisaRiaByteUtil.intToBytes(transmissionTokenAsByteArray.length);
                bufferedOutputStream.write(byteArraySizeAsByteArray);
                bufferedOutputStream.write(transmissionTokenAsByteArray);
                bufferedOutputStream.flush();
            } else {
                // INT_0_AS_BYTE_ARRAY comes from the common protocol util and is written as the
                // length of an absent field.
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }
            // sending microservice name
            if (microserviceNameAsByteArray != null) {
                byte[] byteArraySizeAsByteArray = MisaRiaByteUtil.intToBytes(microserviceNameAsByteArray.length);
                bufferedOutputStream.write(byteArraySizeAsByteArray);
                bufferedOutputStream.write(microserviceNameAsByteArray);
                bufferedOutputStream.flush();
            } else {
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }
            // The server name takes the position of the skipped field from the remote, so the
            // microservice receives this proxy's name there; its length prefix counts the UTF
            // bytes, not the characters.
            byte[] serverNameAsByteArray = MisaRiaByteUtil.stringToBytesUTF(serverName);
            byte[] serverNameLengthAsByteArray = MisaRiaByteUtil.intToBytes(serverNameAsByteArray.length);
            // sending server name length
            bufferedOutputStream.write(serverNameLengthAsByteArray);
            bufferedOutputStream.flush();
            // sending server name to microservice
            bufferedOutputStream.write(serverNameAsByteArray);
            bufferedOutputStream.flush();
            // Five more length-prefixed fields follow in the request and are forwarded as they
            // arrive, each prefix written before its body so the microservice reads the same
            // layout.
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 4; j++) {
                    streamSize[j] = (byte) bufferedInputStream.read();
                }
                bufferedOutputStream.write(streamSize);
                bufferedOutputStream.flush();
                available = MisaRiaByteUtil.bytesToInt(streamSize);
                // A zero or negative length forwards only the prefix.
                if (available > 0) {
                    int bufferSize = available;
                    // Bodies larger than the configured buffer are streamed in pieces; with a
                    // 10000-byte field and a 4096-byte buffer, the reads ask for 4096, 4096 and
                    // then 1808 bytes.
                    if (available > binaryProtocolBufferSizeInBytes) {
                        bufferSize = binaryProtocolBufferSizeInBytes;
                    }
                    byte[] buffer = new byte[bufferSize];
                    readingBytes = 0;
                    int sizeToRead = bufferSize;
                    do {
                        int packSize = bufferedInputStream.read(buffer, 0, sizeToRead);
                        if (packSize != -1) {
                            readingBytes += packSize;
                            bufferedOutputStream.write(buffer, 0, packSize);
                            bufferedOutputStream.flush();
                            // Shrinking the read size once fewer than bufferSize bytes remain
                            // keeps a read from consuming bytes of the next field.
                            if (available - readingBytes < bufferSize) {
                                sizeToRead = available - readingBytes;
                            }
                        }
                        if (packSize == -1) {
                            throw new MisaRiaCommunicationProtocolUtilNoInputDataAvailableException("end of stream reached before all announced bytes were read - received bytes:" + readingBytes + " of " + available + ", socket properties:" + remoteSocket);
                        }
                    } while (readingBytes < available);
                }
            }
            // read answer
            inputStream = microserviceSocket.getInputStream();
            // The reply is read from the microservice socket only after the whole request has been
            // flushed to it.
            bufferedInputStream = new BufferedInputStream(inputStream);
            streamSize = new byte[4];
            for (int i = 0; i < 4; i++) {
                streamSize[i] = (byte) bufferedInputStream.read();
            }
            // The reply header gets the same checks as the request header: a negative size means
            // no data, and a size above the maximum is rejected.
            available = MisaRiaByteUtil.bytesToInt(streamSize);
            if (available < 0) {
                throw new MisaRiaCommunicationProtocolUtilNoInputDataAvailableException("no bytes to read max element size are available to read - received bytes:" + Arrays.toString(streamSize) + ", probable cause is too much network load on the operating system, " + "socket properties:" + remoteSocket + ", the answer to output stream should not be sent caused by remote socket is closed, " + "increase operating system resources like amount of available open sockets and operating memory if needed");
            }
            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes()) {
                throwMaxExceededBytesException(available, streamSize);
            }
            // read control tag from microservice
            controlTag = (byte) bufferedInputStream.read();
            // Nothing goes back to the remote until the reply header has been read and checked, so
            // a rejected header sends no reply bytes.
            outputStream = remoteSocket.getOutputStream();
            bufferedOutputStream = new BufferedOutputStream(outputStream);
            // sending size of data in next bytes to original server
            bufferedOutputStream.write(streamSize);
            bufferedOutputStream.flush();
            // sending control tag from microservice to original server
            bufferedOutputStream.write(controlTag);
            bufferedOutputStream.flush();
            // The reply has eight length-prefixed fields, relayed with the same chunking as the
            // request fields; end of stream from the microservice ends the call with an exception.
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 4; j++) {
                    streamSize[j] = (byte) bufferedInputStream.read();
                }
                bufferedOutputStream.write(streamSize);
                bufferedOutputStream.flush();
                available = MisaRiaByteUtil.bytesToInt(streamSize);
                if (available > 0) {
                    int bufferSize = available;
                    if (available > binaryProtocolBufferSizeInBytes) {
                        bufferSize = binaryProtocolBufferSizeInBytes;
                    }
                    byte[] buffer = new byte[bufferSize];
                    readingBytes = 0;
                    int sizeToRead = bufferSize;
                    do {
                        int packSize = bufferedInputStream.read(buffer, 0, sizeToRead);
                        if (packSize != -1) {
                            readingBytes += packSize;
                            bufferedOutputStream.write(buffer, 0, packSize);
                            bufferedOutputStream.flush();
                            if (available - readingBytes < bufferSize) {
                                sizeToRead = available - readingBytes;
                            }
                        }
                        if (packSize == -1) {
                            throw new MisaRiaCommunicationProtocolUtilNoInputDataAvailableException("end of stream reached before all announced bytes were read - received bytes:" + readingBytes + " of " + available + ", socket properties:" + microserviceSocket);
                        }
                    } while (readingBytes < available);
                }
            }
        } catch (Throwable th) {
            // Every failure, including the size and end-of-stream exceptions thrown above, reaches
            // the caller wrapped in this one exception type.
            throw new MisaRiaCommunicationProtocolUtilException("an unexpected error occurred caused during proxy communication caused by:", th);
        } finally {
            // Runs on success and failure alike, and receives null when the socket was never
            // opened.
            closeMicroserviceSocketFunction.closeSocket(microserviceSocket);
        }
    }

}
