/*
 * Serves one binary command exchange per socket for the main server. It deserializes the received
 * bytes into a command object and runs it through the main-server transmission command
 * interpreter, which may write progress to a print stream. It then serializes the interpreter's
 * result as the reply bytes. The byte exchange and the socket handling are delegated to
 * MisaRiaCommunicationProtocolUtil, which receives a callback doing the byte-to-byte
 * transformation.
 */
package com.misaria.impl.entrypoint.main.multiprocess.transmission;

import com.misaria.command.interpreter.transmission.main.MisaRiaMainServerTransmissionCommandInterpreter;
import com.misaria.impl.entrypoint.main.multiprocess.base.MisaRiaBaseAbstractMultiProcessEntryPoint;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.communication.function.TransformateInOutWithPrintStreamingFunction;
import com.misaria.impl.util.communication.function.exception.TransformateInOutWithPrintStreamingFunctionException;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;
import com.misaria.singleton.container.MisaRiaSingletonContainer;

import java.io.PrintStream;
import java.net.Socket;

public class MisaRiaTransmissionMultiProcessEntryPointImpl extends MisaRiaBaseAbstractMultiProcessEntryPoint {

    /**
     * Looked up once from the singleton container in the constructor and shared by every socket
     * this instance handles.
     */
    private MisaRiaMainServerTransmissionCommandInterpreter misaRiaMainServerTransmissionCommandInterpreter;

    public MisaRiaTransmissionMultiProcessEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
        this.misaRiaMainServerTransmissionCommandInterpreter = (MisaRiaMainServerTransmissionCommandInterpreter) MisaRiaSingletonContainer.getInstanceObjectByClass
                (MisaRiaMainServerTransmissionCommandInterpreter.class);
    }

    @Override
    public void doInternalEntry(Socket socket) {
        try {
            // The anonymous function is created per call, so its input field never carries state
            // between sockets.
            MisaRiaCommunicationProtocolUtil.receivedAndSendObjectWithPrintStreamingAndSocketClosing(socket,
                    new TransformateInOutWithPrintStreamingFunction() {

                        // Kept as a field rather than a local so the outer catch can include the
                        // deserialized command in its error message; it is null if deserialization
                        // failed.
                        Object input = null;

                        @Override
                        public byte[] executingInputAndGetOutputAsByteArrayWithPrintStreaming(byte[] inputByteArray, PrintStream printStream)
                                throws TransformateInOutWithPrintStreamingFunctionException {
                            try {
                                Object output = null;
                                try {
                                    /**
                                     * Deserializing incoming content as command object.
                                     */
                                    input = misaRiaSerializer.deserialize(inputByteArray);
                                    /**
                                     * Execute command.
                                     */
                                    output = misaRiaMainServerTransmissionCommandInterpreter.doCommand(input, printStream);
                                } catch (MisaRiaSerializeException e) {
                                    // A payload that cannot be deserialized is not rethrown. The
                                    // wrapped exception goes to the interpreter's single-argument
                                    // doCommand, and that result is serialized like a normal
                                    // reply.
                                    TransformateInOutWithPrintStreamingFunctionException transformateInOutWithPrintStreamingFunctionException =
                                            new TransformateInOutWithPrintStreamingFunctionException("an error occurred during deserializing input command, " +
                                                    "the reason may be that command does not exist in this server version", e);
                                    output = misaRiaMainServerTransmissionCommandInterpreter.doCommand(transformateInOutWithPrintStreamingFunctionException);
                                }
                                /**
                                 * Serialize output to return.
                                 */
                                byte[] byteArray = misaRiaSerializer.serialize(output, null);
                                return byteArray;
                            } catch (Throwable th) {
                                // Any other failure, serialization of the output included, is
                                // rethrown with the command's string form for the caller to
                                // handle.
                                throw new TransformateInOutWithPrintStreamingFunctionException("an unexpected error occurred " +
                                        "during executing command described by input:" + input + " caused by:", th);
                            }
                        }
                    });
        } catch (Throwable th) {
            // Only logged here; no further reply is attempted from this method.
            misaRiaLogger.log(1, LogMode.ERROR, "an error occurred during executing transmission command caused by:", th);
        }
    }
}
