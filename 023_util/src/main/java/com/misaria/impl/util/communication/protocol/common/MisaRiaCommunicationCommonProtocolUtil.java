/*
 * Moves length-prefixed binary messages and plain text lines over a socket. The single-message
 * pair writes or reads one 4-byte size followed by that many payload bytes. send and receive carry
 * a structured record: a 4-byte leading header, a one-byte control tag, then seven size-prefixed
 * elements in a fixed order, where a size of 0 marks a missing element. The two sides must agree
 * on that order, and every announced size is checked against the maximum request size from the
 * MisaRiaSystemContainer singleton, which also supplies the chunk size for reads and writes. The
 * text path writes lines through an auto-flushing PrintStream and reads them until a line
 * containing END arrives.
 */
package com.misaria.impl.util.communication.protocol.common;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.bytes.MisaRiaByteUtil;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilNoInputDataAvailableException;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.impl.util.exception.MisaRiaUtilNoDataAvailableException;
import com.misaria.impl.util.memory.MisaRiaMemoryUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Communication protocol common class for getting byte array from socket
 * and sending byte array by socket. Every message is preceded by its size as 4 bytes int.
 * Messages exceeding the maximum request size given by the system container are rejected.
 */
public class MisaRiaCommunicationCommonProtocolUtil
{
    /**
     * Shared 4-byte size headers: the 8 heads the transmission token and the 0 stands in for every
     * missing element in send. Both are public, static and not final, so any code that changes
     * their contents changes what every later send writes.
     */
    public static byte[] INT_8_AS_BYTE_ARRAY = MisaRiaByteUtil.intToBytes(8);
    /**
     * Written wherever an element is null, so the reader sees a length of 0 and leaves the
     * matching output field unset.
     */
    public static byte[] INT_0_AS_BYTE_ARRAY = MisaRiaByteUtil.intToBytes(0);

    /**
     * Marker line that ends a text stream: printByPrintStreamFunction stops at the first line
     * containing this text anywhere, and that line is not forwarded.
     */
    public static final String END = "[JLCMEPOST]-[END]";

    /**
     * Method to get request as byte array from socket input stream. The size of the message is read first
     * as 4 bytes int, then the message is read in packets of the binary protocol buffer size
     * @param socket - client socket, used to read request as byte array
     * @return client request as byte array
     * @throws MisaRiaCommunicationProtocolUtilException - if error occurred during reading byte array from server socket InputStream
     */
    public byte[] getByteArrayFromInputStreamBasedOnIntMessageSize(Socket socket) throws MisaRiaCommunicationProtocolUtilException
    {
        // Stays null until the size header has passed both checks, so the finally block only
        // cleans up a stream that was actually created.
        ByteArrayOutputStream byteArrayOutputStream = null;

        //read request
        int binaryProtocolBufferSizeInBytes
                = MisaRiaSystemContainer.getInstance().getBinaryProtocolBufferSizeInBytes();

        // Every failure inside this block is caught as Throwable and rethrown wrapped in
        // MisaRiaCommunicationProtocolUtilException. This includes the no-data and size-limit
        // exceptions thrown here, so callers only ever see that one type.
        try
        {
            //get request as byte array from socket
            InputStream inputStream = socket.getInputStream();
            // The socket stream is wrapped anew on every call and never closed here, so the socket
            // itself stays open for later messages.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

            //reading size of request
            byte[] streamSize = new byte[4];
            int i = 0;

            // Reads the size header one byte at a time. At end of stream read() returns -1, which
            // the cast turns into 0xFF, so a closed peer yields the header FF FF FF FF.
            for (; i < 4; i++)
            {
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            ByteBuffer bb = ByteBuffer.wrap(streamSize);
            // ByteBuffer reads big-endian by default, so 00 00 01 00 gives 256. The end-of-stream
            // header FF FF FF FF gives -1.
            int available = bb.getInt();

            bb.clear();


            // A size of 0, or the -1 produced by a closed stream, ends the read here, and the
            // exception is wrapped by the catch below.
            if (available <= 0)
            {
                throw new MisaRiaUtilNoDataAvailableException("no bytes are available to read");
            }

            // A size above the configured limit is rejected before any buffer of that size is
            // allocated. The helper always throws, so the code after it never runs for such a
            // size.
            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {

                throwMaxExceededBytesException(available, streamSize);
            }


            //buffer to store the request as byte array
            byteArrayOutputStream = new ByteArrayOutputStream(available);
            // Counts the payload bytes taken so far. The loop ends once it reaches the announced
            // size.
            int readingBytes = 0;
            int packSize;
            byte[] buffer1 = new byte[binaryProtocolBufferSizeInBytes];

            do
            {
                // Each read is capped both by the chunk size and by the bytes still owed, so bytes
                // of the next message are never consumed. With size 10 and chunk 4 the caps are 4,
                // 4 and 2, though read may return fewer and the loop simply repeats.
                packSize = bufferedInputStream.read(buffer1, 0, Math.min(buffer1.length, available - readingBytes));

                // A short read is normal on sockets and just adds to the count. Only -1, meaning
                // the peer closed before sending everything, aborts.
                if (packSize != -1)
                {
                    readingBytes += packSize;
                    byteArrayOutputStream.write(buffer1, 0, packSize);
                    byteArrayOutputStream.flush();
                }
                else
                {
                    // Thrown as an IOException so it takes the same wrapping path as a socket
                    // failure.
                    throw new IOException("end of stream reached before all announced bytes were read");
                }

            } while (readingBytes < available);


            // On success the finally block still runs after this copy is taken, so resetting the
            // stream there does not affect the returned array.
            return byteArrayOutputStream.toByteArray();
        }
        catch (Throwable th)
        {
            // The timeout is only gathered for the error text. If it cannot be read, -1 is
            // reported instead.
            int socketReadTimeout;

            try
            {
                socketReadTimeout = socket.getSoTimeout();
            }
            catch (SocketException sex)
            {
                socketReadTimeout = -1;
            }


            // The original Throwable is kept as the cause, so the real reason, such as a timeout,
            // the no-data case or the size limit, stays visible.
            throw new MisaRiaCommunicationProtocolUtilException(
                    "unexpected error occurred during getting bytes array from socket "
                            + "the reason may be that the remote server has closed the connection "
                            + "(server was shut down or remote socket timeout occurred), socket properties:" + socket
                            + " read timeout:" + socketReadTimeout + ", error caused by:"
                    , th);
        }
        finally
        {
            // Runs on both success and failure. It empties and closes the temporary buffer, and an
            // error while closing replaces whatever exception was in flight.
            if (byteArrayOutputStream != null)
            {
                try
                {
                    try
                    {
                        // Any exception from the reset is swallowed so the close below is still
                        // attempted.
                        byteArrayOutputStream.reset();
                    }
                    catch (Exception ex)
                    {

                    }

                    byteArrayOutputStream.close();
                }
                catch (IOException ioe)
                {
                    throw new MisaRiaCommunicationProtocolUtilException("unexpected error occurred "
                            + "during closing ByteArrayOutputStream" + " caused by:", ioe);
                }
            }
        }
    }


    /**
     * Method to send byte array by socket output stream. The size of the byte array is sent first
     * as 4 bytes int, then the byte array is divided into packets of the binary protocol buffer size
     * @param socket - client socket
     * @param misaRiaInputParameterAsByteArray - byte array to send
     * @throws MisaRiaCommunicationProtocolUtilException - if error occurred during writing byte array with OutputStream
     *                                         of client socket
     */
    public void sendByteArrayByOutputStreamBasedOnIntMessageSize(Socket socket, byte[] misaRiaInputParameterAsByteArray) throws MisaRiaCommunicationProtocolUtilException
    {

        // Only null is rejected here. An empty array is sent as a size header of 0 with no
        // payload, which getByteArrayFromInputStreamBasedOnIntMessageSize on the other side treats
        // as no data.
        if (misaRiaInputParameterAsByteArray == null)
        {
            throw new MisaRiaCommunicationProtocolUtilException("byte array prepare to send by socket:"
                    + socket + " is null or zero length");
        }

        //packet size used for sending byte array
        int binaryProtocolBufferSizeInBytes
                = MisaRiaSystemContainer.getInstance().getBinaryProtocolBufferSizeInBytes();

        try
        {
            // The array length goes out as the 4-byte big-endian header that the reading method
            // decodes with ByteBuffer.getInt.
            int bufferArraySize = misaRiaInputParameterAsByteArray.length;

            OutputStream outputStream = socket.getOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);

            //first send information about input size
            bufferedOutputStream.write(ByteBuffer.allocate(4).putInt(bufferArraySize).array());
            // The header is flushed before any payload, so it reaches the socket even if a later
            // write fails.
            bufferedOutputStream.flush();

            // Number of full chunks. With 10 bytes and chunk size 4 this is 2, and the 2-byte rest
            // is written after the loop.
            int loopCount = bufferArraySize / binaryProtocolBufferSizeInBytes;
            int startPos = 0;
            int endPos = 0;

            for (int i = 0; i < loopCount; i++)
            {
                // Last index of chunk i: for chunk size 4, chunk 0 ends at 3 and chunk 1 at 7, so
                // startPos becomes 4 and then 8.
                endPos = binaryProtocolBufferSizeInBytes * (i + 1) - 1;

                bufferedOutputStream.write(misaRiaInputParameterAsByteArray, startPos,
                        binaryProtocolBufferSizeInBytes);

                bufferedOutputStream.flush();
                startPos = endPos + 1;
            }

            // Bytes left after the full chunks: 10 % 4 = 2, written from startPos 8. When the
            // length is an exact multiple this is 0 and the final write sends nothing.
            int modulo = bufferArraySize % binaryProtocolBufferSizeInBytes;

            bufferedOutputStream.write(misaRiaInputParameterAsByteArray, startPos,
                    modulo);

            bufferedOutputStream.flush();
            return;
        }
        catch (Throwable th)
        {
            // Any failure, including a negative length from a zero chunk size, is wrapped with the
            // socket's description in the message.
            throw new MisaRiaCommunicationProtocolUtilException("unexpected error occurred "
                    + "during sending byte array by socket:"
                    + socket + " the reason may be that the remote server has closed the connection "
                    + "(server was shut down or remote socket timeout occurred)" + " caused by:"
                    , th);
        }
    }

    /**
     * Method to send the elements of the given protocol input by socket, each element preceded by its size.
     *
     * @param socket - client socket, where output stream is, used to send request as byte array
     * @param misaRiaCommunicationProtocolInput - request element container
     * @throws MisaRiaCommunicationProtocolUtilException - if error occurred during writing byte array with OutputStream
     *                                         of client socket
     */
    public void send(Socket socket, MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput) throws MisaRiaCommunicationProtocolUtilException
    {

        // A null record is refused before anything is written, so the stream never holds a partial
        // record because of it.
        if (misaRiaCommunicationProtocolInput == null)
        {
            throw new MisaRiaCommunicationProtocolUtilException("MisaRiaCommunicationProtocolInput is null but can not be");
        }


        //packet size used for sending input
        int binaryProtocolBufferSizeInBytes
                = MisaRiaSystemContainer.getInstance().getBinaryProtocolBufferSizeInBytes();

        try
        {
            OutputStream outputStream = socket.getOutputStream();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);

            //first get int value representing the max value and send in as byte array (4 bytes)
            int max = MisaRiaMemoryUtil.computeMaxSizeByteArray(misaRiaCommunicationProtocolInput);
            // The first 4 bytes come from MisaRiaMemoryUtil.computeMaxSizeByteArray. receive reads
            // this as its leading size, rejecting negative values and values above the maximum
            // request size, and uses it as the starting capacity of its element buffer.
            byte[] maxAsByteArray = MisaRiaByteUtil.intToBytes(max);

            //first
            bufferedOutputStream.write(maxAsByteArray);
            // Every write in this method is followed by a flush, so each piece goes to the socket
            // as soon as it is written rather than once per record.
            bufferedOutputStream.flush();

            //then write control tag as byte
            byte controlTag = misaRiaCommunicationProtocolInput.getControlTag();
            // OutputStream.write(int) sends only the low 8 bits, so the control tag takes exactly
            // one byte, which receive reads with a single read().
            bufferedOutputStream.write(controlTag);
            bufferedOutputStream.flush();

            //transport token
            if (misaRiaCommunicationProtocolInput.getTransmissionToken() != null)
            {
                // The token is framed like the other elements: the fixed length 8, then the bytes
                // from longToBytes. receive reads exactly that announced count and passes it to
                // bytesToLong.
                Long transmissionToken = misaRiaCommunicationProtocolInput.getTransmissionToken();

                bufferedOutputStream.write(INT_8_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();

                byte[] transmissionTokenAsByteArray = MisaRiaByteUtil.longToBytes(transmissionToken);

                bufferedOutputStream.write(transmissionTokenAsByteArray);
                bufferedOutputStream.flush();
            }
            else
            {
                // A null token is sent as length 0 with no bytes, which leaves the receiver's
                // transmission token unset.
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }


            //microservice name
            if (misaRiaCommunicationProtocolInput.getMicroserviceName() != null)
            {
                // Each string element is sent as the byte count of its encoded form, then those
                // bytes. The count is the array length, not the string length, so multi-byte
                // characters are counted correctly.
                byte[] microserviceNameAsByteArray = MisaRiaByteUtil.stringToBytesUTF(misaRiaCommunicationProtocolInput.getMicroserviceName());
                int microserviceNameAsByteArraySize = microserviceNameAsByteArray.length;

                //now get as byte array int value representing size of the element
                byte[] microserviceNameAsByteArraySizeAsByteArray = MisaRiaByteUtil.intToBytes(microserviceNameAsByteArraySize);

                //now send size of the element
                bufferedOutputStream.write(microserviceNameAsByteArraySizeAsByteArray);
                bufferedOutputStream.flush();

                //finally send the element
                bufferedOutputStream.write(microserviceNameAsByteArray);
                bufferedOutputStream.flush();

            }
            else
            {
                // Missing name: a zero length keeps the element order intact for the reader.
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }


            //server name
            if (misaRiaCommunicationProtocolInput.getServerName() != null)
            {
                // Same framing as the microservice name. The position of this block must match the
                // server-name step in receive.
                byte[] serverNameAsByteArray = MisaRiaByteUtil.stringToBytesUTF(misaRiaCommunicationProtocolInput.getServerName());
                int serverNameAsByteArraySize = serverNameAsByteArray.length;

                //now get as byte array int value representing size of the element
                byte[] serverNameAsByteArraySizeAsByteArray = MisaRiaByteUtil.intToBytes(serverNameAsByteArraySize);

                //now send size of the element
                bufferedOutputStream.write(serverNameAsByteArraySizeAsByteArray);
                bufferedOutputStream.flush();

                //finally send the element
                bufferedOutputStream.write(serverNameAsByteArray);
                bufferedOutputStream.flush();

            }
            else
            {
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }

            //request id
            if (misaRiaCommunicationProtocolInput.getRequestId() != null)
            {
                // Request id, framed as length plus UTF bytes. It is the fourth size-prefixed
                // element after the token.
                byte[] requestIdAsByteArray = MisaRiaByteUtil.stringToBytesUTF(misaRiaCommunicationProtocolInput.getRequestId());
                int requestIdAsByteArraySize = requestIdAsByteArray.length;

                //now get as byte array int value representing size of the element
                byte[] requestIdAsByteArraySizeAsByteArray = MisaRiaByteUtil.intToBytes(requestIdAsByteArraySize);

                //now send size of the element
                bufferedOutputStream.write(requestIdAsByteArraySizeAsByteArray);
                bufferedOutputStream.flush();

                //finally send the element
                bufferedOutputStream.write(requestIdAsByteArray);
                bufferedOutputStream.flush();

            }
            else
            {
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }

            //session id
            if (misaRiaCommunicationProtocolInput.getSessionId() != null)
            {
                // Session id, framed the same way, fifth element.
                byte[] sessionIdAsByteArray = MisaRiaByteUtil.stringToBytesUTF(misaRiaCommunicationProtocolInput.getSessionId());
                int sessionIdAsByteArraySize = sessionIdAsByteArray.length;

                //now get as byte array int value representing size of the element
                byte[] sessionIdAsByteArraySizeAsByteArray = MisaRiaByteUtil.intToBytes(sessionIdAsByteArraySize);

                //now send size of the element
                bufferedOutputStream.write(sessionIdAsByteArraySizeAsByteArray);
                bufferedOutputStream.flush();

                //finally send the element
                bufferedOutputStream.write(sessionIdAsByteArray);
                bufferedOutputStream.flush();

            }
            else
            {
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }

            //additional1
            if (misaRiaCommunicationProtocolInput.getAdditional1() != null)
            {
                // First free-form string element. A null value is sent as length 0.
                byte[] additional1AsByteArray = MisaRiaByteUtil.stringToBytesUTF(misaRiaCommunicationProtocolInput.getAdditional1());
                int additional1AsByteArraySize = additional1AsByteArray.length;

                //now get as byte array int value representing size of the element
                byte[] additional1AsByteArraySizeAsByteArray = MisaRiaByteUtil.intToBytes(additional1AsByteArraySize);

                //now send size of the element
                bufferedOutputStream.write(additional1AsByteArraySizeAsByteArray);
                bufferedOutputStream.flush();

                //finally send the element
                bufferedOutputStream.write(additional1AsByteArray);
                bufferedOutputStream.flush();

            }
            else
            {
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }

            //additional2
            if (misaRiaCommunicationProtocolInput.getAdditional2() != null)
            {
                // Second free-form string element, the last of the string fields before the binary
                // input.
                byte[] additional2AsByteArray = MisaRiaByteUtil.stringToBytesUTF(misaRiaCommunicationProtocolInput.getAdditional2());
                int additional2AsByteArraySize = additional2AsByteArray.length;

                //now get as byte array int value representing size of the element
                byte[] additional2AsByteArraySizeAsByteArray = MisaRiaByteUtil.intToBytes(additional2AsByteArraySize);

                //now send size of the element
                bufferedOutputStream.write(additional2AsByteArraySizeAsByteArray);
                bufferedOutputStream.flush();

                //finally send the element
                bufferedOutputStream.write(additional2AsByteArray);
                bufferedOutputStream.flush();

            }
            else
            {
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }

            //and finally send the input
            if (misaRiaCommunicationProtocolInput.getInput() != null)
            {
                // The payload goes last. Its size header comes first, then the bytes in full
                // chunks and a remainder, exactly as in
                // sendByteArrayByOutputStreamBasedOnIntMessageSize.
                byte[] input = misaRiaCommunicationProtocolInput.getInput();
                int inputArraySize = input.length;

                //now get as byte array int value representing size of the input
                byte[] inputArraySizeAsByteArray = MisaRiaByteUtil.intToBytes(inputArraySize);

                //now send size of the input
                bufferedOutputStream.write(inputArraySizeAsByteArray);
                bufferedOutputStream.flush();


                // With 9 input bytes and chunk size 4: two full chunks at offsets 0 and 4, then
                // one remaining byte at offset 8.
                int loopCount = inputArraySize / binaryProtocolBufferSizeInBytes;
                int startPos = 0;
                int endPos = 0;


                for (int i = 0; i < loopCount; i++)
                {
                    endPos = binaryProtocolBufferSizeInBytes * (i + 1) - 1;

                    bufferedOutputStream.write(input, startPos,
                            binaryProtocolBufferSizeInBytes);

                    bufferedOutputStream.flush();
                    startPos = endPos + 1;
                }

                // A zero remainder makes the final write a no-op, so an input whose size is an
                // exact multiple of the chunk size sends no extra bytes.
                int modulo = inputArraySize % binaryProtocolBufferSizeInBytes;

                bufferedOutputStream.write(input, startPos,
                        modulo);

                bufferedOutputStream.flush();
            }
            else
            {
                // A null input is sent as a zero size, which receive leaves unset in the output
                // instead of turning it into an empty array.
                bufferedOutputStream.write(INT_0_AS_BYTE_ARRAY);
                bufferedOutputStream.flush();
            }


            return;
        }
        catch (Throwable th)
        {
            // Failures midway can leave a partly written record on the socket. The cause is kept
            // on the wrapping exception.
            throw new MisaRiaCommunicationProtocolUtilException("unexpected error occurred "
                    + "during sending byte array by socket:"
                    + socket + " the reason may be that the remote server has closed the connection "
                    + "(server was shut down or remote socket timeout occurred)" + " caused by:"
                    , th);
        }
    }

    /**
     * Method to read the elements sent by {@link #send(Socket, MisaRiaCommunicationProtocolInput)} from socket.
     *
     * @param socket - client socket, used to read request as byte array
     * @return received elements as MisaRiaCommunicationProtocolOutput
     */
    public MisaRiaCommunicationProtocolOutput receive(Socket socket) throws MisaRiaCommunicationProtocolUtilException, MisaRiaCommunicationProtocolUtilNoInputDataAvailableException
    {

        // One buffer, created after the first header is checked, is reused for every string
        // element and the token. It is reset between elements so each toByteArray returns only the
        // current element.
        ByteArrayOutputStream byteArrayOutputStream = null;

        // Fields whose incoming length is 0 or negative are never set on this object, so callers
        // see their default values for missing elements.
        MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput = new MisaRiaCommunicationProtocolOutput();

        //read request
        int binaryProtocolBufferSizeInBytes
                = MisaRiaSystemContainer.getInstance().getBinaryProtocolBufferSizeInBytes();

        try
        {
            //get request as byte array from socket
            InputStream inputStream = socket.getInputStream();
            // Everything below must read in the same order that send writes: leading header,
            // control tag, token, microservice name, server name, request id, session id,
            // additional1, additional2, and finally the input.
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);


            //reading size of first element
            byte[] streamSize = new byte[4];
            int i = 0;

            // Leading header, read byte by byte. A closed stream gives four 0xFF bytes here.
            for (; i < 4; i++)
            {
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            // The four bytes are decoded by MisaRiaByteUtil.bytesToInt, and the same helper
            // decodes every element length below.
            int available = MisaRiaByteUtil.bytesToInt(streamSize);

            //negative size means no data available
            if (available < 0)
            {
                // Only this leading header is checked for a negative value, and this exception is
                // the only one passed to the caller unwrapped. Element lengths below that are
                // negative simply skip their element.
                throw new MisaRiaCommunicationProtocolUtilNoInputDataAvailableException("no bytes to read " +
                        "max element size are available to read - received bytes:"
                        + Arrays.toString(streamSize)
                        + ", probable cause is too much network load on the operating system, " +
                        "socket properties:"
                        + socket
                        + ", the answer to output stream should not be sent caused by remote socket is closed, " +
                        "increase operating system resources like amount of available open sockets and operating memory if needed");

            }

            // The limit is checked again for every element, so no single element can allocate more
            // than the configured maximum.
            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {

                throwMaxExceededBytesException(available, streamSize);
            }


            //buffer to store the request as byte array
            byteArrayOutputStream = new ByteArrayOutputStream(available);

            // Holders for the raw and decoded elements. Each one is only assigned when its element
            // has a positive length.
            byte[] longAsByteArray;
            byte[] microserviceNameAsByteArray;
            byte[] serverNameAsByteArray;
            byte[] requestIdAsByteArray;
            byte[] sessionIdAsByteArray;
            byte[] additional1AsByteArray;
            byte[] additional2AsByteArray;


            String microserviceName;
            String serverName;
            String requestId;
            String sessionId;
            String additional1;
            String additional2;
            byte[] buffer;

            // packSize is one read's result and readingBytes the running total. Both are reused by
            // every element loop.
            int packSize;
            int readingBytes = 0;


            //read control tag
            byte controlTag = (byte) bufferedInputStream.read();
            // The control tag is exactly one byte, read right after the leading header, mirroring
            // send.
            misaRiaCommunicationProtocolOutput.setControlTag(controlTag);

            //transmission token
            for (i = 0; i < 4; i++)
            {
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            // Length of the token element: 8 when send had a token, 0 when it was null.
            available = MisaRiaByteUtil.bytesToInt(streamSize);

            // Because the helper always throws, the allocation below only happens for sizes within
            // the limit.
            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {
                throwMaxExceededBytesException(available, streamSize);
            }

            //skip zero length container
            if (available > 0)
            {
                // The scratch array has exactly the element's size. Each read fills it from index
                // 0, and those bytes are copied into the shared buffer before the next read
                // overwrites them.
                buffer = new byte[available];
                readingBytes = 0;

                do
                {
                    // Asking only for the bytes still owed keeps the next element's header in the
                    // stream. With 8 announced bytes arriving as 5 and then 3, the second request
                    // is for 3.
                    packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);

                    if (packSize != -1)
                    {
                        readingBytes += packSize;
                        byteArrayOutputStream.write(buffer, 0, packSize);
                        byteArrayOutputStream.flush();
                    }
                    else
                    {
                        throw new IOException("end of stream reached before all announced bytes were read");
                    }
                }
                while (readingBytes < available);

                // The shared buffer was empty before this element, so this array holds just the 8
                // token bytes.
                longAsByteArray = byteArrayOutputStream.toByteArray();
                Long transmissionToken = MisaRiaByteUtil.bytesToLong(longAsByteArray);
                misaRiaCommunicationProtocolOutput.setTransmissionToken(transmissionToken);
            }


            //reset byteArrayOutputStream
            byteArrayOutputStream.reset();



            //microservice name
            for (i = 0; i < 4; i++)
            {
                // The buffer was reset just before, so the name bytes are not appended after the
                // token bytes.
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            available = MisaRiaByteUtil.bytesToInt(streamSize);

            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {
                throwMaxExceededBytesException(available, streamSize);
            }

            //skip zero length container
            if (available > 0)
            {
                buffer = new byte[available];
                readingBytes = 0;

                do
                {
                    packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);

                    if (packSize != -1)
                    {
                        readingBytes += packSize;
                        byteArrayOutputStream.write(buffer, 0, packSize);
                        byteArrayOutputStream.flush();
                    }
                    else
                    {
                        throw new IOException("end of stream reached before all announced bytes were read");
                    }
                }
                while (readingBytes < available);

                // Decoded by MisaRiaByteUtil.bytesToStringUTF, the counterpart of the
                // stringToBytesUTF call in send.
                microserviceNameAsByteArray = byteArrayOutputStream.toByteArray();
                microserviceName = MisaRiaByteUtil.bytesToStringUTF(microserviceNameAsByteArray);
                misaRiaCommunicationProtocolOutput.setMicroserviceName(microserviceName);
            }


            //reset byteArrayOutputStream
            byteArrayOutputStream.reset();


            //server name
            for (i = 0; i < 4; i++)
            {
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            available = MisaRiaByteUtil.bytesToInt(streamSize);

            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {
                throwMaxExceededBytesException(available, streamSize);
            }

            //skip zero length container
            if (available > 0)
            {
                buffer = new byte[available];
                readingBytes = 0;

                do
                {
                    packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);

                    if (packSize != -1)
                    {
                        readingBytes += packSize;
                        byteArrayOutputStream.write(buffer, 0, packSize);
                        byteArrayOutputStream.flush();
                    }
                    else
                    {
                        throw new IOException("end of stream reached before all announced bytes were read");
                    }
                }
                while (readingBytes < available);

                // Server name, read with the same length-then-bytes pattern and decoded from this
                // element's bytes alone thanks to the reset.
                serverNameAsByteArray = byteArrayOutputStream.toByteArray();
                serverName = MisaRiaByteUtil.bytesToStringUTF(serverNameAsByteArray);
                misaRiaCommunicationProtocolOutput.setServerName(serverName);
            }

            //reset byteArrayOutputStream
            byteArrayOutputStream.reset();


            //request id
            for (i = 0; i < 4; i++)
            {
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            available = MisaRiaByteUtil.bytesToInt(streamSize);

            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {
                throwMaxExceededBytesException(available, streamSize);
            }

            //skip zero length container
            if (available > 0)
            {
                buffer = new byte[available];
                readingBytes = 0;

                do
                {
                    packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);

                    if (packSize != -1)
                    {
                        readingBytes += packSize;
                        byteArrayOutputStream.write(buffer, 0, packSize);
                        byteArrayOutputStream.flush();
                    }
                    else
                    {
                        throw new IOException("end of stream reached before all announced bytes were read");
                    }
                }
                while (readingBytes < available);

                // Request id, fourth size-prefixed element, decoded and stored only when its
                // length was positive.
                requestIdAsByteArray = byteArrayOutputStream.toByteArray();
                requestId = MisaRiaByteUtil.bytesToStringUTF(requestIdAsByteArray);
                misaRiaCommunicationProtocolOutput.setRequestId(requestId);
            }


            //reset byteArrayOutputStream
            byteArrayOutputStream.reset();



            //session id
            for (i = 0; i < 4; i++)
            {
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            available = MisaRiaByteUtil.bytesToInt(streamSize);

            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {
                throwMaxExceededBytesException(available, streamSize);
            }

            //skip zero length container
            if (available > 0)
            {
                buffer = new byte[available];
                readingBytes = 0;

                do
                {
                    packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);

                    if (packSize != -1)
                    {
                        readingBytes += packSize;
                        byteArrayOutputStream.write(buffer, 0, packSize);
                        byteArrayOutputStream.flush();
                    }
                    else
                    {
                        throw new IOException("end of stream reached before all announced bytes were read");
                    }
                }
                while (readingBytes < available);

                // Session id, fifth element, decoded with the same UTF helper.
                sessionIdAsByteArray = byteArrayOutputStream.toByteArray();
                sessionId = MisaRiaByteUtil.bytesToStringUTF(sessionIdAsByteArray);
                misaRiaCommunicationProtocolOutput.setSessionId(sessionId);
            }


            //reset byteArrayOutputStream
            byteArrayOutputStream.reset();


            //additional1
            for (i = 0; i < 4; i++)
            {
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            available = MisaRiaByteUtil.bytesToInt(streamSize);

            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {
                throwMaxExceededBytesException(available, streamSize);
            }

            //skip zero length container
            if (available > 0)
            {
                buffer = new byte[available];
                readingBytes = 0;

                do
                {
                    packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);

                    if (packSize != -1)
                    {
                        readingBytes += packSize;
                        byteArrayOutputStream.write(buffer, 0, packSize);
                        byteArrayOutputStream.flush();
                    }
                    else
                    {
                        throw new IOException("end of stream reached before all announced bytes were read");
                    }
                }
                while (readingBytes < available);

                // additional1 is decoded and set here. The buffer is reset next so additional2
                // starts empty.
                additional1AsByteArray = byteArrayOutputStream.toByteArray();
                additional1 = MisaRiaByteUtil.bytesToStringUTF(additional1AsByteArray);
                misaRiaCommunicationProtocolOutput.setAdditional1(additional1);
            }


            //reset byteArrayOutputStream
            byteArrayOutputStream.reset();

            //additional2
            for (i = 0; i < 4; i++)
            {
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            available = MisaRiaByteUtil.bytesToInt(streamSize);

            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {
                throwMaxExceededBytesException(available, streamSize);
            }

            //skip zero length container
            if (available > 0)
            {
                buffer = new byte[available];
                readingBytes = 0;

                do
                {
                    packSize = bufferedInputStream.read(buffer, 0, available - readingBytes);

                    if (packSize != -1)
                    {
                        readingBytes += packSize;
                        byteArrayOutputStream.write(buffer, 0, packSize);
                        byteArrayOutputStream.flush();
                    }
                    else
                    {
                        throw new IOException("end of stream reached before all announced bytes were read");
                    }
                }
                while (readingBytes < available);

                // additional2 is the last element that uses the shared buffer, which is dropped
                // afterwards because the input is read into its own array.
                additional2AsByteArray = byteArrayOutputStream.toByteArray();
                additional2 = MisaRiaByteUtil.bytesToStringUTF(additional2AsByteArray);
                misaRiaCommunicationProtocolOutput.setAdditional2(additional2);
            }


            //release byteArrayOutputStream
            byteArrayOutputStream = null;


            //output
            for (i = 0; i < 4; i++)
            {
                // Size header of the binary input, the final element of the record.
                streamSize[i] = (byte) bufferedInputStream.read();
            }

            available = MisaRiaByteUtil.bytesToInt(streamSize);

            if (available > MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes())
            {
                throwMaxExceededBytesException(available, streamSize);
            }

            //skip zero length container
            if (available > 0)
            {

                // The input is copied straight into an array of the announced size rather than
                // through the shared buffer, so the payload is not held twice.
                readingBytes = 0;
                byte[] writeBuffer = new byte[available];
                byte[] readBuffer = new byte[binaryProtocolBufferSizeInBytes];

                do
                {
                    // Reads are capped at the chunk size and the bytes still owed. With 10 bytes
                    // and chunk 4 the caps are 4, 4, 2.
                    packSize = bufferedInputStream.read(readBuffer, 0, Math.min(readBuffer.length, available - readingBytes));

                    if (packSize != -1)
                    {
                        // The copy must happen before readingBytes is advanced, so each chunk
                        // lands at the offset where the previous one ended: 0, then 4, then 8.
                        System.arraycopy(readBuffer, 0, writeBuffer, readingBytes, packSize);
                        readingBytes += packSize;
                    }
                    else
                    {
                        throw new IOException("end of stream reached before all announced bytes were read");
                    }
                } while (readingBytes < available);

                //conscious use of GC
                readBuffer = null;

                // The array itself is handed to the output object, without a further copy in this
                // method.
                misaRiaCommunicationProtocolOutput.setOutput(writeBuffer);
            }


            // After this return the stream sits at the start of the next record, because every
            // element read exactly its announced size.
            return misaRiaCommunicationProtocolOutput;
        }
        catch (MisaRiaCommunicationProtocolUtilNoInputDataAvailableException e)
        {
            // Rethrown as is so callers can tell an empty or closed connection apart from other
            // failures, which the next catch wraps.
            throw e;
        }
        catch (Throwable th)
        {
            // Read only for the error text. -1 stands for a timeout that could not be queried.
            int socketReadTimeout;

            try
            {
                socketReadTimeout = socket.getSoTimeout();
            }
            catch (SocketException sex)
            {
                socketReadTimeout = -1;
            }


            // This also wraps the size-limit exception, so a caller sees it as the cause of a
            // second MisaRiaCommunicationProtocolUtilException.
            throw new MisaRiaCommunicationProtocolUtilException(
                    "unexpected error occurred during getting bytes array from socket "
                            + "the reason may be that the remote server has closed the connection "
                            + "(server was shut down or remote socket timeout occurred), socket properties:" + socket
                            + " read timeout:" + socketReadTimeout + ", error caused by:"
                    , th);
        }

    }


    /**
     * Method to throw max exceeded bytes exception when the size read from socket input stream
     * is greater than the maximum request size
     * @param received - int value received from socket
     * @param rawReceivedAsByteArray - raw bytes received from socket
     * @throws MisaRiaCommunicationProtocolUtilException - max exceeded bytes exception
     */
    protected void throwMaxExceededBytesException(int received, byte[] rawReceivedAsByteArray)
            throws MisaRiaCommunicationProtocolUtilException
    {
        // Declared as returning void but it never returns normally. Every path ends in the throw
        // below.
        String s;

        // The raw header bytes are included in the message to show what was actually received in
        // place of a valid size.
        if (rawReceivedAsByteArray != null && rawReceivedAsByteArray.length > 0)
        {
            // Built with the platform default charset, byte for byte, without interpreting them as
            // a number.
            s = new String(rawReceivedAsByteArray);
        }
        else
        {
            // Text used when no raw bytes are given, so the message always has something after
            // read chars.
            s = "empty_char_array";
        }

        // The message shows both the configured limit and the decoded size that exceeded it.
        throw new MisaRiaCommunicationProtocolUtilException("unexpected error occurred "
                + "during getting bytes array from socket caused maximum size:("
                + MisaRiaSystemContainer.getInstance().getMaxRequestSizeInBytes()
                + " ) of message size(" + received +
                ") reached, read chars:" + s);
    }


    /**
     * Creates PrintStream from socket
     * @param socket - socket that may be used to create ordinary java.io.PrintStream
     * @throws MisaRiaCommunicationProtocolUtilException - when creating PrintStream occurred some error
     */
    public PrintStream producePrintStream(Socket socket) throws MisaRiaCommunicationProtocolUtilException
    {
        // The socket's stream is wrapped in a BufferedOutputStream, and closing the returned
        // PrintStream closes the socket's output stream too.
        try
        {
            OutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
            // Auto-flush is on, so every println pushes its line through the buffer to the socket.
            // Without it, lines could sit in the buffer and the reader would wait.
            return new PrintStream(outputStream, true);
        }
        catch (IOException ioe)
        {
            throw new MisaRiaCommunicationProtocolUtilException("an unexpected error occurred during producing PrintStream"
                    + " caused by:", ioe);
        }
    }


    /**
     * Writes END as its own line. With a stream from producePrintStream, auto-flush sends it at
     * once, and printByPrintStreamFunction on the other side stops reading when it arrives.
     */
    public void sendEndOfPrintStreamingTag(PrintStream printStream) throws MisaRiaCommunicationProtocolUtilException
    {
        // println adds the line separator, which lets the peer's readLine return the marker line.
        printStream.println(END);
    }

    /**
     * Forwards each incoming text line to the given function until a line containing END arrives.
     * It returns normally only in that case.
     */
    public void printByPrintStreamFunction(Socket socket, PrintStreamFunction printStreamFunction) throws MisaRiaCommunicationProtocolUtilException
    {
        try
        {
            InputStream inputStream = socket.getInputStream();
            // No charset is given, so lines are decoded with the platform default. Both sides
            // should therefore share the same default.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                    inputStream));

            // Counts null reads over the whole loop. It is never reset, and more than 100 of them
            // end the loop with an exception.
            int i = 0;
            String tempString = "";

            while (true)
            {
                // readLine returns null once the peer has closed its side, and an exceeded read
                // timeout surfaces as an IOException handled below.
                tempString = bufferedReader.readLine();

                if (tempString == null)
                {
                    // The counter is checked before it is increased: nulls with i from 0 to 100
                    // are skipped, and the 102nd null throws.
                    if (i > 100)
                    {
                        throw new MisaRiaCommunicationProtocolUtilException("input stream delivers null line, process "
                                + "with which you communicate probably closed the connection linked with socket:"
                                + socket + " as a result of exceeding the read timeout parameter");
                    }
                    // After end of stream each further readLine returns null again at once, so
                    // this path repeats quickly until the limit is hit.
                    i++;
                    continue;
                }

                // The marker is matched anywhere in the line, so a line that carries it after
                // other text still ends the stream, and that text is not forwarded.
                if (tempString.indexOf(END) != -1)
                {
                    break;
                }

                // Only non-null lines without the marker reach the function, in the order they
                // were received.
                printStreamFunction.println(tempString);
            }
        }
        catch (IOException ioe)
        {
            // Read failures, including a socket timeout, become
            // MisaRiaCommunicationProtocolUtilException with the IOException as cause. The
            // exception for too many null lines passes through unchanged.
            throw new MisaRiaCommunicationProtocolUtilException("an unexpected error occurred during printing by PrintStreamFunction"
                    + " caused by:", ioe);
        }

    }
}
