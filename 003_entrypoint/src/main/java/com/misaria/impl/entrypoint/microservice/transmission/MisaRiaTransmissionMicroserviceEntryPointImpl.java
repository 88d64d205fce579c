/*
 * Handles one transmission request on an already accepted socket by handing the protocol utility a
 * callback that turns the received bytes into the interpreter's serialized reply. Inside the
 * callback, the incoming bytes are deserialized with the Java serializer. The command object goes
 * to the transmission command interpreter along with the stream the utility supplies. The
 * interpreter's result is serialized back to bytes for the utility to return. All collaborators
 * are fetched once in the constructor and shared by every later call to doEntry.
 */
package com.misaria.impl.entrypoint.microservice.transmission;

import com.misaria.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreter;
import com.misaria.impl.entrypoint.microservice.base.MisaRiaBaseAbstractMicroserviceEntryPoint;
import com.misaria.impl.serialize.java.MisaRiaJavaSerializerImpl;
import com.misaria.impl.util.communication.function.TransformateInOutWithPrintStreamingFunction;
import com.misaria.impl.util.communication.function.exception.TransformateInOutWithPrintStreamingFunctionException;
import com.misaria.impl.util.communication.protocol.transmission.MisaRiaCommunicationTransmissionProtocolUtil;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.singleton.manager.MisaRiaSingletonManager;

import java.io.PrintStream;
import java.net.Socket;

public class MisaRiaTransmissionMicroserviceEntryPointImpl extends MisaRiaBaseAbstractMicroserviceEntryPoint {

    /**
     * Java serializer used for both directions of one request: it decodes the incoming command and
     * encodes the interpreter's result.
     */
    private MisaRiaSerializer misaRiaSerializer;
    private MisaRiaMicroserviceTransmissionCommandInterpreter misaRiaMicroserviceTransmissionCommandInterpreter;
    private MisaRiaCommunicationTransmissionProtocolUtil misaRiaCommunicationTransmissionProtocolUtil;

    public MisaRiaTransmissionMicroserviceEntryPointImpl() {
        super();
        this.misaRiaSerializer = MisaRiaJavaSerializerImpl.getInstance();
        // The interpreter comes from the singleton manager by its class, so the cast must match
        // what the manager registered for that key.
        this.misaRiaMicroserviceTransmissionCommandInterpreter = (MisaRiaMicroserviceTransmissionCommandInterpreter) MisaRiaSingletonManager.getInstanceObjectByClass(MisaRiaMicroserviceTransmissionCommandInterpreter.class);
        this.misaRiaCommunicationTransmissionProtocolUtil = MisaRiaCommunicationTransmissionProtocolUtil.getInstance();
    }

    /**
     * Never throws: any failure, including one rethrown from the callback, ends in the outer catch
     * and is only logged.
     */
    public void doEntry(Socket socket, final String serverName) {
        try {
            this.misaRiaCommunicationTransmissionProtocolUtil.receivedAndSendObjectWithPrintStreamingByOpenedSocketWithItsClosing(socket, new TransformateInOutWithPrintStreamingFunction() {
                // Kept on the callback instance rather than as a local so the catch block can
                // still report it; it stays null when deserialization itself fails.
                Object input = null;

                public byte[] executingInputAndGetOutputAsByteArrayWithPrintStreaming(byte[] inputByteArray, PrintStream printStream) throws TransformateInOutWithPrintStreamingFunctionException {
                    try {
                        //deserialize command byte array through transmission deserializer and send to command interpreter which execute the command
                        this.input = MisaRiaTransmissionMicroserviceEntryPointImpl.this.misaRiaSerializer.deserialize(inputByteArray, new Object[0]);
                        // The mode check means the input's string form is built only when debug
                        // logging is on.
                        if (MisaRiaTransmissionMicroserviceEntryPointImpl.this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                            MisaRiaTransmissionMicroserviceEntryPointImpl.this.misaRiaLogger.log(1, LogMode.DEBUG, "receive command input:" + this.input);
                        }
                        // The print stream comes from the protocol utility, so the interpreter can
                        // write progress to the client while the command runs.
                        Object output = MisaRiaTransmissionMicroserviceEntryPointImpl.this.misaRiaMicroserviceTransmissionCommandInterpreter.doCommand(this.input, printStream);
                        //serialize result and return byte array of result through transmission serializer
                        byte[] byteArray = MisaRiaTransmissionMicroserviceEntryPointImpl.this.misaRiaSerializer.serialize(output, null);
                        return byteArray;
                    } catch (Throwable e) {
                        // Catching Throwable turns every failure, errors included, into the one
                        // checked exception that the callback is allowed to declare.
                        throw new TransformateInOutWithPrintStreamingFunctionException("an unexpected error occurred during executing command described by input:" + this.input + " caused by:", e);
                    }
                }
            });
        } catch (Throwable e) {
            // misaRiaLogger is inherited from the base entry point; 12 is the first argument this
            // class passes for errors, and 1 the one it passes for debug messages.
            this.misaRiaLogger.log(12, LogMode.ERROR, "an error occurred during executing transmission command caused by:", e);
        }
    }

    @Override
    public MisaRiaEntryPointType getMisaRiaEntryPointType() {
        return MisaRiaEntryPointType.TRANSMISSION;
    }
}
