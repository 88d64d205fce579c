/*
 * Runs a tagged request-response session over one socket: a handshake, then a loop that
 * deserializes each received command, runs it through the transmission command interpreter and
 * sends back the serialized result. The interpreter may write output to a print stream along the
 * way, and an explicit end marker closes that output before each result is sent. The session ends
 * on a tag-0 message or on any error, and the socket is closed in every case.
 */
package com.misaria.impl.entrypoint.main.transmission;

import com.misaria.command.interpreter.transmission.main.MisaRiaMainServerTransmissionCommandInterpreter;
import com.misaria.impl.entrypoint.main.base.MisaRiaBaseAbstractMainServerEntryPoint;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.impl.util.communication.protocol.transmission.MisaRiaCommunicationTransmissionProtocolUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.singleton.manager.MisaRiaSingletonManager;

import java.io.PrintStream;
import java.net.Socket;

public class MisaRiaTransmissionMainServerEntryPointImpl extends MisaRiaBaseAbstractMainServerEntryPoint {

    private MisaRiaMainServerTransmissionCommandInterpreter misaRiaMainServerTransmissionCommandInterpreter;
    private MisaRiaCommunicationTransmissionProtocolUtil misaRiaCommunicationTransmissionProtocolUtil;

    public MisaRiaTransmissionMainServerEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
        misaRiaMainServerTransmissionCommandInterpreter =
                (MisaRiaMainServerTransmissionCommandInterpreter) MisaRiaSingletonManager.getInstanceObjectByClass(MisaRiaMainServerTransmissionCommandInterpreter.class);
        misaRiaCommunicationTransmissionProtocolUtil = MisaRiaCommunicationTransmissionProtocolUtil.getInstance();
    }

    @Override
    public void doInternalEntry(Socket socket, String serverName) {
        try {
            // Created once per session from the socket and passed to every command.
            PrintStream printStream = misaRiaCommunicationTransmissionProtocolUtil.producePrintStream(socket);
            String remoteSocketDetails = MisaRiaNetUtil.getRemoteAddressDetails(socket);
            MisaRiaCommunicationProtocolOutput misaRiaCommunicationProtocolOutput = misaRiaCommunicationTransmissionProtocolUtil.receive(socket);
            byte controlTag = misaRiaCommunicationProtocolOutput.getControlTag();
            // Handshake: the peer's first message must carry tag 2, and a reply with tag 3 and no
            // payload acknowledges it; any other tag aborts the session.
            if (controlTag != 2) {
                throw new IllegalStateException("bad communication state should be:2 but is:" + controlTag);
            }
            MisaRiaCommunicationProtocolInput misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput();
            misaRiaCommunicationProtocolInput.setControlTag((byte) 3);
            misaRiaCommunicationTransmissionProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);

            do {
                misaRiaCommunicationProtocolOutput = misaRiaCommunicationTransmissionProtocolUtil.receive(socket);
                controlTag = misaRiaCommunicationProtocolOutput.getControlTag();
                // Tag 0 ends the session normally, and the return still runs finally, which closes
                // the socket. Any other tag, not only 3, is treated as a command.
                if (controlTag == 0) {
                    return;
                }
                byte[] inputAsByteArray = misaRiaCommunicationProtocolOutput.getOutput();
                Object o = misaRiaSerializer.deserialize(inputAsByteArray);
                Object output = misaRiaMainServerTransmissionCommandInterpreter.doCommand(o, remoteSocketDetails, printStream);
                // The end marker must follow the command's printed output and come before the
                // result frame, so the peer can tell where the streamed text stops.
                misaRiaCommunicationTransmissionProtocolUtil.sendEndOfPrintStreamingTag(printStream);
                byte[] outputAsByteArray = misaRiaSerializer.serialize(output);
                misaRiaCommunicationProtocolInput = new MisaRiaCommunicationProtocolInput();
                misaRiaCommunicationProtocolInput.setControlTag((byte) 3);
                misaRiaCommunicationProtocolInput.setInput(outputAsByteArray);
                misaRiaCommunicationTransmissionProtocolUtil.send(socket, misaRiaCommunicationProtocolInput);
            } while (true);

        } catch (Throwable th) {
            // Errors are only logged; no error frame is sent to the peer before the socket is
            // closed.
            misaRiaLogger.log(1, LogMode.ERROR, "an error occurred during executing transmission command caused by:", th);
        } finally {
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
        }
    }
}
