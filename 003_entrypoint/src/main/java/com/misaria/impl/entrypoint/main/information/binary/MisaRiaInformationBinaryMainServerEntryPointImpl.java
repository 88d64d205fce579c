/*
 * Serves information commands over a binary exchange. The transmission protocol util calls an
 * anonymous callback with the request bytes and a PrintStream. The callback deserializes the
 * bytes, passes the object and the stream to a command interpreter taken from the singleton
 * manager, and returns the serialized result as the reply. Failures inside the callback are
 * wrapped in the callback's checked exception. Anything escaping the util is logged and swallowed,
 * so the base doEntry never sees an error from this class and never closes the socket for it.
 */
package com.misaria.impl.entrypoint.main.information.binary;

import com.misaria.command.interpreter.information.main.binary.MisaRiaMainServerInformationBinaryCommandInterpreter;
import com.misaria.impl.entrypoint.main.base.MisaRiaBaseAbstractMainServerEntryPoint;
import com.misaria.impl.util.communication.function.TransformateInOutWithPrintStreamingFunction;
import com.misaria.impl.util.communication.function.exception.TransformateInOutWithPrintStreamingFunctionException;
import com.misaria.impl.util.communication.protocol.transmission.MisaRiaCommunicationTransmissionProtocolUtil;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.singleton.manager.MisaRiaSingletonManager;

import java.io.PrintStream;
import java.net.Socket;

public class MisaRiaInformationBinaryMainServerEntryPointImpl extends MisaRiaBaseAbstractMainServerEntryPoint {

    private MisaRiaMainServerInformationBinaryCommandInterpreter misaRiaMainServerInformationBinaryCommandInterpreter;
    private MisaRiaCommunicationTransmissionProtocolUtil misaRiaCommunicationTransmissionProtocolUtil;

    public MisaRiaInformationBinaryMainServerEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
        // The cast is needed because the singleton manager returns Object. Any other class
        // registered there would fail here with ClassCastException during construction.
        misaRiaMainServerInformationBinaryCommandInterpreter = (MisaRiaMainServerInformationBinaryCommandInterpreter) MisaRiaSingletonManager
                .getInstanceObjectByClass(MisaRiaMainServerInformationBinaryCommandInterpreter.class);
        misaRiaCommunicationTransmissionProtocolUtil = MisaRiaCommunicationTransmissionProtocolUtil.getInstance();
    }

    @Override
    public void doInternalEntry(Socket socket, String serverName) {
        try {
            misaRiaCommunicationTransmissionProtocolUtil
                    .receivedAndSendObjectWithPrintStreamingByOpenedSocketWithItsClosing(socket,
                            new TransformateInOutWithPrintStreamingFunction() {
                                // Kept as a field of the callback rather than a local so the catch
                                // block can put it in the message. It stays null when
                                // deserialization itself fails, so the message then reads
                                // input:null.
                                Object input = null;

                                @Override
                                public byte[] executingInputAndGetOutputAsByteArrayWithPrintStreaming(
                                        byte[] inputByteArray, PrintStream printStream)
                                        throws TransformateInOutWithPrintStreamingFunctionException {
                                    try {
                                        input = misaRiaSerializer.deserialize(inputByteArray);
                                        Object output = misaRiaMainServerInformationBinaryCommandInterpreter
                                                .doCommand(input, printStream);
                                        byte[] byteArray = misaRiaSerializer.serialize(output, null);
                                        return byteArray;
                                    } catch (Throwable e) {
                                        throw new TransformateInOutWithPrintStreamingFunctionException(
                                                "an unexpected error occurred during executing command described by input:"
                                                        + input + " caused by:",
                                                e);
                                    }
                                }
                            });
        } catch (Throwable th) {
            misaRiaLogger.log(1, LogMode.ERROR,
                    "an error occurred during executing information command caused by:", th);
        }
    }

}
