/*
 * Round-trips the JLRMC protocol utility over a real loopback TCP pair that is created fresh for
 * each test. Setup puts buffer and request-size limits into the shared system container. Each test
 * then writes on the client end and reads on the accepted server end, covering a full multi-field
 * frame, an int-size frame, an oversized size header, end of stream, and a truncated body.
 */
package com.misaria.impl.util.communication.protocol;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilNoInputDataAvailableException;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.impl.util.communication.protocol.jlrmc.MisaRiaCommunicationJlrmcProtocolUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The multi-field frame and the int-size frame, sent and received over a loopback socket.
 */
class MisaRiaCommunicationProtocolTest {

    private final MisaRiaCommunicationJlrmcProtocolUtil util = MisaRiaCommunicationJlrmcProtocolUtil.getInstance();
    private ServerSocket serverSocket;
    private Socket client;
    private Socket server;

    @BeforeEach
    void connect() throws Exception {
        // Both test payloads, 3000 and 5000 bytes, are larger than this 512-byte buffer size.
        MisaRiaSystemContainer.getInstance().setBinaryProtocolBufferSizeInBytes(512);
        // The size limit that the 100001-byte header in the refusal test exceeds by exactly one.
        MisaRiaSystemContainer.getInstance().setMaxRequestSizeInBytes(100000);
        // Port 0 asks the OS for a free port, and the backlog of 1 is enough because only one
        // client connects. Binding to loopback keeps the socket local.
        serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        client = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
        // The client connect completes into the backlog first, so this accept returns at once with
        // the peer socket.
        server = serverSocket.accept();
    }

    @AfterEach
    void close() throws Exception {
        client.close();
        server.close();
        serverSocket.close();
    }

    @Test
    void multiFieldFrameCarriesEveryFieldAndAbsentOnesAsNull() throws Exception {
        byte[] payload = new byte[5000];
        // A fixed seed gives the same bytes on every run, so a failure can be reproduced.
        new Random(1).nextBytes(payload);
        MisaRiaCommunicationProtocolInput input = new MisaRiaCommunicationProtocolInput.Builder()
                .microserviceName("sample").requestId("r-1").sessionId("s-ż").input(payload)
                .createMisaRiaCommunicationProtocolInput();
        input.setControlTag((byte) 2);
        input.setTransmissionToken(77L);
        input.setAdditional1("QUEUE");

        util.send(client, input);
        MisaRiaCommunicationProtocolOutput output = util.receive(server);

        assertEquals(2, output.getControlTag());
        assertEquals(77L, output.getTransmissionToken());
        assertEquals("sample", output.getMicroserviceName());
        assertEquals("r-1", output.getRequestId());
        assertEquals("s-ż", output.getSessionId());
        assertEquals("QUEUE", output.getAdditional1());
        // The server name and additional2 were never set on the input, so the frame must carry
        // them as absent and read them back as null.
        assertNull(output.getServerName());
        assertNull(output.getAdditional2());
        assertArrayEquals(payload, output.getOutput());
    }

    @Test
    void intSizeFrameRoundTrip() throws Exception {
        byte[] payload = new byte[3000];
        new Random(2).nextBytes(payload);

        util.sendByteArrayByOutputStreamBasedOnIntMessageSize(client, payload);

        assertArrayEquals(payload, util.getByteArrayFromInputStreamBasedOnIntMessageSize(server));
    }

    @Test
    void closedStreamAndOversizedFramesAreRefused() throws Exception {
        // Sends only a 4-byte size header of 100001 with no body, so the refusal must come from
        // the size check and not from reading data.
        new DataOutputStream(client.getOutputStream()).writeInt(100001);
        assertThrows(MisaRiaCommunicationProtocolUtilException.class, () -> util.receive(server));

        client.close();
        // Once the peer has closed, the next read hits end of stream, which has its own exception
        // type.
        assertThrows(MisaRiaCommunicationProtocolUtilNoInputDataAvailableException.class, () -> util.receive(server));
    }

    /**
     * Runs in a separate thread with a 10-second limit, so a read that blocks instead of failing
     * ends the test rather than hanging the build.
     */
    @Test
    @Timeout(value = 10, unit = TimeUnit.SECONDS, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aFrameCutShortByTheClosedPeerIsRefused() throws Exception {
        DataOutputStream dataOutputStream = new DataOutputStream(client.getOutputStream());
        // Declares 10 bytes but sends only 3 and then closes, so the reader reaches end of stream
        // 7 bytes short.
        dataOutputStream.writeInt(10);
        dataOutputStream.write(new byte[]{1, 2, 3});
        client.close();

        assertThrows(MisaRiaCommunicationProtocolUtilException.class, () -> util.getByteArrayFromInputStreamBasedOnIntMessageSize(server));
    }
}
