/*
 * One loopback socket carries the whole session. The constructor sends the begin frame and
 * requires tag 3 in reply. run sends a command frame, reads raw bytes up to a line holding the END
 * marker, then reads one result frame. close sends tag 0 and always closes the socket. Nothing
 * here synchronizes, so calls on one instance must come one after another.
 */
package com.misaria.starter.main;

import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.protocol.common.MisaRiaCommunicationCommonProtocolUtil;
import com.misaria.impl.util.communication.protocol.transmission.MisaRiaCommunicationTransmissionProtocolUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The client side of the main server's transmission session: a begin frame (tag 2) answered by
 * tag 3, then per console command line a frame with the serialized line, answered by the printed
 * lines, the end tag line and a frame with the serialized result; tag 0 ends it. The lines are
 * read byte by byte, so no reader buffers the result frame away.
 */
final class MisaRiaTestTransmissionSession implements AutoCloseable {

    private final MisaRiaCommunicationTransmissionProtocolUtil util = MisaRiaCommunicationTransmissionProtocolUtil.getInstance();
    private final Socket socket = new Socket();

    MisaRiaTestTransmissionSession(int port) throws Exception {
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
        // The read timeout is the main server's start timeout, cast to int, so a slow command does
        // not break the read.
        socket.setSoTimeout((int) MisaRiaMainServerProcess.START_TIMEOUT_IN_MILLIS);
        send((byte) 2, null);
        int answer = util.receive(socket).getControlTag();
        if (answer != 3) {
            throw new IOException("the transmission session was not begun, answer tag:" + answer);
        }
    }

    /**
     * Runs a console command line; what it printed is appended to printed, its result returned.
     */
    Object run(String commandLine, StringBuilder printed) throws Exception {
        // A command frame also carries tag 3, with the serialized command line as its input.
        send((byte) 3, MisaRiaFSTSerializerImpl.getInstance().serialize(commandLine));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        while (true) {
            // Reads single bytes straight from the socket stream, so the result frame that follows
            // stays unread for util.receive.
            int b = in.read();
            if (b < 0) {
                // The partial line is appended to the message so nothing printed is lost.
                throw new IOException("the session ended before the end tag, printed:\n" + printed + line);
            } else if (b != '\n') {
                line.write(b);
            } else if (line.toString(StandardCharsets.UTF_8).contains(MisaRiaCommunicationCommonProtocolUtil.END)) {
                break;
            } else {
                // Decoding happens per whole line, split only at the '\n' byte, so multi-byte
                // UTF-8 characters are never cut.
                printed.append(line.toString(StandardCharsets.UTF_8)).append('\n');
                line.reset();
            }
        }
        // The result frame follows the END line directly.
        return MisaRiaFSTSerializerImpl.getInstance().deserialize(util.receive(socket).getOutput());
    }

    private void send(byte controlTag, byte[] input) throws Exception {
        MisaRiaCommunicationProtocolInput frame = new MisaRiaCommunicationProtocolInput();
        frame.setControlTag(controlTag);
        frame.setInput(input);
        util.send(socket, frame);
    }

    @Override
    public void close() throws Exception {
        try {
            // The finally block closes the socket even if sending the end frame fails.
            send((byte) 0, null);
        } finally {
            socket.close();
        }
    }
}
