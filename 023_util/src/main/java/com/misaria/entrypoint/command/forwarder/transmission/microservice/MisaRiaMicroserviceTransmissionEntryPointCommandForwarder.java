/*
 * Wraps an operation type and its In object in one transmission input, runs a single request and
 * answer exchange through the transmission protocol singleton, and unwraps the transmission
 * output. The serializer must be set before forwardCommand; without it the call fails before the
 * exchange starts. The anonymous SerializeDeserializeFunction reads the field on every call, so it
 * uses whichever serializer is set at that moment. Every failure becomes
 * MisaRiaEntryPointCommandForwarderException: a broken exchange, an answer of the wrong type, or
 * an error the remote side reports.
 */
package com.misaria.entrypoint.command.forwarder.transmission.microservice;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.MisaRiaMicroserviceTransmissionInput;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.MisaRiaMicroserviceTransmissionOutput;
import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;
import com.misaria.entrypoint.command.forwarder.exception.MisaRiaEntryPointCommandForwarderException;
import com.misaria.impl.util.communication.factory.socket.MisaRiaCommunicationProtocolUtilSocketFactory;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.impl.util.communication.function.SerializeDeserializeFunction;
import com.misaria.impl.util.communication.function.exception.SerializeDeserializeFunctionException;
import com.misaria.impl.util.communication.protocol.transmission.MisaRiaCommunicationTransmissionProtocolUtil;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

/**
 * Sends one command to a microservice's transmission entry point over a socket of the given
 * factory and returns the Out object of its answer. The lines the microservice prints while the
 * command runs go to the caller's PrintStreamFunction.
 */
public class MisaRiaMicroserviceTransmissionEntryPointCommandForwarder {

    /**
     * Supplies the sockets for each exchange; fixed at construction.
     */
    private final MisaRiaCommunicationProtocolUtilSocketFactory misaRiaCommunicationProtocolUtilSocketFactory;
    private final MisaRiaCommunicationTransmissionProtocolUtil misaRiaCommunicationTransmissionProtocolUtil;
    /**
     * Not final and null until setMisaRiaSerializer is called.
     */
    private MisaRiaSerializer misaRiaSerializer;

    public MisaRiaMicroserviceTransmissionEntryPointCommandForwarder(MisaRiaCommunicationProtocolUtilSocketFactory misaRiaCommunicationProtocolUtilSocketFactory) {
        this.misaRiaCommunicationProtocolUtilSocketFactory = misaRiaCommunicationProtocolUtilSocketFactory;
        // Taken from the shared singleton, so every forwarder uses the same protocol util
        // instance.
        this.misaRiaCommunicationTransmissionProtocolUtil = MisaRiaCommunicationTransmissionProtocolUtil.getInstance();
    }

    /**
     * The serializer of both ends of the transmission (the Java one).
     */
    public void setMisaRiaSerializer(MisaRiaSerializer misaRiaSerializer) {
        this.misaRiaSerializer = misaRiaSerializer;
    }

    /**
     * A read timeout of 0 waits for the answer without limit.
     *
     * @return the Out object the microservice answered, null for commands that have none
     */
    public Object forwardCommand(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType operationType, Object in,
                                 String address, int port, int connectionTimeout, int readTimeout,
                                 PrintStreamFunction printStreamFunction) throws MisaRiaEntryPointCommandForwarderException {
        // Checked first so a missing serializer is reported with the operation in the message
        // before the exchange is tried.
        if (misaRiaSerializer == null) {
            throw new MisaRiaEntryPointCommandForwarderException("serializer is not set, can not forward command:" + operationType);
        }
        // The operation type and the In object travel together as one serialized input.
        MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(operationType);
        misaRiaMicroserviceTransmissionInput.setInput(in);

        Object received;
        try {
            // readTimeout is passed as the limit and again as readTimeout > 0 for the boolean
            // argument. For 0 or a negative value that boolean is false.
            received = misaRiaCommunicationTransmissionProtocolUtil.sendAndReceiveObjectWithPrintStreamingAndSocketManaging(
                    readTimeout, address, port, connectionTimeout, misaRiaMicroserviceTransmissionInput, readTimeout > 0,
                    misaRiaCommunicationProtocolUtilSocketFactory, printStreamFunction, new SerializeDeserializeFunction() {
                        // Both adapter methods turn the serializer's checked exception into the
                        // one the protocol function declares, keeping the original as the cause.
                        @Override
                        public byte[] serialize(Object objectToSerialize) throws SerializeDeserializeFunctionException {
                            try {
                                return misaRiaSerializer.serialize(objectToSerialize);
                            } catch (MisaRiaSerializeException e) {
                                throw new SerializeDeserializeFunctionException("an error occurred during serialize command caused by:", e);
                            }
                        }

                        @Override
                        public Object deserialize(byte[] bytesToDeserialize) throws SerializeDeserializeFunctionException {
                            try {
                                // The decoded answer comes back as a plain Object; its type is
                                // checked only after the exchange has finished.
                                return misaRiaSerializer.deserialize(bytesToDeserialize);
                            } catch (MisaRiaSerializeException e) {
                                throw new SerializeDeserializeFunctionException("an error occurred during deserialize command output caused by:", e);
                            }
                        }
                    });
        } catch (Exception e) {
            // Catching Exception wraps every failure of the exchange, checked or runtime, and adds
            // the operation, address and port to the message.
            throw new MisaRiaEntryPointCommandForwarderException("an error occurred during forwarding command:" + operationType
                    + " to address:" + address + " and port:" + port + " caused by:", e);
        }

        // instanceof is also false for null, so a missing answer is reported as unexpected, with
        // received printed as null.
        if (!(received instanceof MisaRiaMicroserviceTransmissionOutput)) {
            throw new MisaRiaEntryPointCommandForwarderException("command:" + operationType + " sent to address:" + address
                    + " and port:" + port + " got an unexpected answer:" + received);
        }
        MisaRiaMicroserviceTransmissionOutput misaRiaMicroserviceTransmissionOutput = (MisaRiaMicroserviceTransmissionOutput) received;
        // On a global error only the remote stack trace arrives, as text, so it goes into the
        // message and no cause is attached.
        if (misaRiaMicroserviceTransmissionOutput.isGlobalError()) {
            throw new MisaRiaEntryPointCommandForwarderException("an error occurred during executing command:" + operationType
                    + ", remote exception details:" + misaRiaMicroserviceTransmissionOutput.getThrowableStackAsString());
        }
        // The Out object is returned uncast; the caller decides its type.
        return misaRiaMicroserviceTransmissionOutput.getOutput();
    }
}
