/*
 * Serves one socket connection by running a main server information command. The request bytes are
 * deserialized with the shared serializer, run by the information command interpreter, and the
 * result is serialized back as response bytes. MisaRiaCommunicationProtocolUtil drives the
 * exchange, given the socket and a function that turns input bytes into output bytes. While it
 * runs, the command can write progress text to a PrintStream. Errors are logged here rather than
 * thrown, which decides how the base class treats the socket afterwards.
 */
package com.misaria.impl.entrypoint.main.multiprocess.information;

import com.misaria.command.interpreter.information.main.binary.MisaRiaMainServerInformationBinaryCommandInterpreter;
import com.misaria.impl.entrypoint.main.multiprocess.base.MisaRiaBaseAbstractMultiProcessEntryPoint;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.communication.function.TransformateInOutWithPrintStreamingFunction;
import com.misaria.impl.util.communication.function.exception.TransformateInOutWithPrintStreamingFunctionException;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.singleton.manager.MisaRiaSingletonManager;

import java.io.PrintStream;
import java.net.Socket;

/**
 *
 * {@link com.misaria.interfaces.entrypoint.MisaRiaMultiProcessEntryPoint} dedicated only for executing of
 * main server information commands
 */

public class MisaRiaInformationMultiProcessEntryPointImpl extends MisaRiaBaseAbstractMultiProcessEntryPoint {

    /**
     * Resolved from the singleton manager when each instance is created, after the base
     * constructor has set up the logger and serializer.
     */
    private MisaRiaMainServerInformationBinaryCommandInterpreter misaRiaMainServerInformationCommandInterpreter =
            (MisaRiaMainServerInformationBinaryCommandInterpreter) MisaRiaSingletonManager.getInstanceObjectByClass(MisaRiaMainServerInformationBinaryCommandInterpreter.class);

    public MisaRiaInformationMultiProcessEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
    }

    @Override
    public void doInternalEntry(Socket socket) {
        try {

            MisaRiaCommunicationProtocolUtil.receivedAndSendObjectWithPrintStreamingAndSocketClosing(
                    socket,
                    new TransformateInOutWithPrintStreamingFunction() {

                        // Kept as a field of the function so the error message below can include
                        // the decoded request. It is still null if deserialization itself failed.
                        Object input = null;

                        @Override
                        public byte[] executingInputAndGetOutputAsByteArrayWithPrintStreaming(byte[] inputByteArray,
                                                                                              PrintStream printStream
                        ) throws TransformateInOutWithPrintStreamingFunctionException {

                            try {

                                input = misaRiaSerializer.deserialize(inputByteArray, new Object[0]);

                                // The interpreter receives the PrintStream so a command can stream
                                // text to the client before its result is returned.
                                Object output = misaRiaMainServerInformationCommandInterpreter.doCommand(input, printStream);

                                byte[] byteArray = misaRiaSerializer.serialize(output, null);

                                return byteArray;
                            } catch (Throwable th) {
                                // Any failure, including Errors, is wrapped in the checked
                                // exception that the function type declares, with the original
                                // kept as cause.
                                throw new TransformateInOutWithPrintStreamingFunctionException(
                                        "an unexpected error occurred during executing command described by input:" +
                                                input + " caused by:",
                                        th);
                            }
                        }
                    }
            );

        } catch (Throwable th) {
            // Catching every Throwable here means doInternalEntry returns normally. The base
            // doEntry then marks it as completed and does not close the socket itself.
            misaRiaLogger.log(1, LogMode.ERROR,
                    "an error occurred during executing transmission command caused by:", th);
        }

    }


}
