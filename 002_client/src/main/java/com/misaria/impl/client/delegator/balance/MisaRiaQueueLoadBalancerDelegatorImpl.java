/*
 * Sends a microservice call over the QUEUE port through the load balancer and turns the server's
 * reply into an output parameter. delegate chooses the operation and serializes the input once,
 * then hands the repeater helper a callback. Each try of that callback runs communicate, which
 * opens a balanced connection and runs exchange on it. exchange performs the tag handshake and
 * sets a one-element flag, shared with communicate, once the commit step is reached. communicate
 * then uses that flag to wrap a failure as repeatable or as final. Serializing uses the base
 * delegator's serializer, and sending and receiving use the queue protocol utility that the base
 * class provides.
 */
package com.misaria.impl.client.delegator.balance;

import com.misaria.common.enums.queue.MisaRiaQueueKey;
import com.misaria.common.enums.queue.MisaRiaQueueOperationSequenceType;
import com.misaria.impl.client.delegator.balance.base.MisaRiaLoadBalancerAbstractBaseDelegator;
import com.misaria.impl.client.delegator.exception.MisaRiaDelegatorWithPossibleRepeatException;
import com.misaria.impl.client.delegator.helper.preparer.MisaRiaQueueLoadBalancerDelegatorPreparerHelper;
import com.misaria.impl.client.delegator.helper.repeater.MisaRiaQueueLoadBalancerDelegatorRepeaterHelper;
import com.misaria.impl.util.communication.input.MisaRiaCommunicationProtocolInput;
import com.misaria.impl.util.communication.input.type.CommunicationInputType;
import com.misaria.impl.util.communication.output.MisaRiaCommunicationProtocolOutput;
import com.misaria.interfaces.balancer.MisaRiaLoadBalancer;
import com.misaria.interfaces.balancer.function.MisaRiaLoadBalancerCommunicationResultFunction;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.enums.PortType;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.function.MisaRiaCallbackWithResultFunction;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.net.Socket;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Client side of the QUEUE protocol through the load balancer. The operation is taken from the
 * input's map (QUEUE_OPERATION_TYPE) or else from the method name; a method without a sequence of
 * its own is one plain call. The request goes with control tag 2 and a fresh transmission token;
 * a reply with tag 3 is committed by sending tag 3 with the same token, and the server ends with
 * tag 0 (or tag 1 with an error). A failure before the commit may be repeated (the repeater helper
 * waits and tries again, -1 meaning the balancer's period and server count); after it, it is not.
 */
public class MisaRiaQueueLoadBalancerDelegatorImpl extends MisaRiaLoadBalancerAbstractBaseDelegator {

    /**
     * Only these three tags are compared; any tag other than 3 in the first reply ends the
     * exchange with that reply as the result.
     */
    private static final byte END_TRANSMISSION = 0;
    private static final byte BEGIN_TRANSMISSION = 2;
    private static final byte CONTINUE_TRANSMISSION = 3;

    private final MisaRiaQueueLoadBalancerDelegatorPreparerHelper misaRiaQueueLoadBalancerDelegatorPreparerHelper;
    private final MisaRiaQueueLoadBalancerDelegatorRepeaterHelper misaRiaQueueLoadBalancerDelegatorRepeaterHelper;

    public MisaRiaQueueLoadBalancerDelegatorImpl(MisaRiaLoadBalancer misaRiaLoadBalancer, MisaRiaSerializer misaRiaSerializer,
                                                int timeToWaitBetweenRepeatProbeInMillis, int repeatsAmount) {
        super(misaRiaLoadBalancer, misaRiaSerializer);
        this.misaRiaQueueLoadBalancerDelegatorPreparerHelper = new MisaRiaQueueLoadBalancerDelegatorPreparerHelper(misaRiaSerializer);
        this.misaRiaQueueLoadBalancerDelegatorRepeaterHelper = new MisaRiaQueueLoadBalancerDelegatorRepeaterHelper(
                timeToWaitBetweenRepeatProbeInMillis, repeatsAmount, misaRiaLoadBalancer);
    }

    @Override
    public MisaRiaOutputParameter delegate(final MisaRiaInputParameter misaRiaInputParameter) throws MisaRiaDelegatorException {
        // The operation is fixed before any try, so every repeat runs the same sequence.
        final MisaRiaQueueOperationSequenceType operationType = getOperationType(misaRiaInputParameter);
        // prepared once: the put-task preparation serializes the variable arguments in place
        final byte[] input = operationType == MisaRiaQueueOperationSequenceType.PUT_TASK_ON_QUEUE_SEQUENCE
                ? misaRiaQueueLoadBalancerDelegatorPreparerHelper.prepareMisaRiaInputParameterAsByteArrayBeforeDoPutTask(misaRiaInputParameter)
                : misaRiaQueueLoadBalancerDelegatorPreparerHelper.standardPrepare(misaRiaInputParameter, operationType);
        // Each repeat calls communicate again with the same prepared bytes, and exchange draws a
        // new transmission token for each try.
        return misaRiaQueueLoadBalancerDelegatorRepeaterHelper.doWithRepeat(new MisaRiaCallbackWithResultFunction() {
            @Override
            public <T> T call() throws Throwable {
                return (T) communicate(misaRiaInputParameter, operationType, input);
            }
        }, misaRiaInputParameter.getApplicationName(), misaRiaInputParameter.getSessionId(), misaRiaInputParameter.getRequestId());
    }

    @Override
    protected PortType getPortType() {
        return PortType.QUEUE;
    }

    private MisaRiaOutputParameter communicate(final MisaRiaInputParameter misaRiaInputParameter,
                                               final MisaRiaQueueOperationSequenceType operationType,
                                               final byte[] input) throws MisaRiaDelegatorException, MisaRiaDelegatorWithPossibleRepeatException {
        final String microserviceName = misaRiaInputParameter.getApplicationName();
        // A one-element array, so the anonymous callback can set the flag that the catch block
        // below reads; it is created per try, so every repeat starts uncommitted.
        final boolean[] committed = {false};
        try {
            // The balancer closes the socket after exchange returns or throws.
            return (MisaRiaOutputParameter) misaRiaLoadBalancer.executeBalanceCommunication(microserviceName, getPortType(),
                    new MisaRiaLoadBalancerCommunicationResultFunction() {
                        @Override
                        public <T> T doCommunication(Socket socket) throws Throwable {
                            return (T) exchange(socket, misaRiaInputParameter, operationType, input, committed);
                        }
                    });
        } catch (Throwable th) {
            String message = "an error occurred during queue operation:" + operationType + " on microservice:" + microserviceName
                    + " described by session id:" + misaRiaInputParameter.getSessionId() + " and request id:" + misaRiaInputParameter.getRequestId();
            // Every failure is wrapped, including a failure to find or connect to a server, and
            // the flag alone decides which kind. For example, a refused connect gives the
            // repeatable exception, while a read timeout after the commit gives the final one.
            if (committed[0]) {
                throw new MisaRiaDelegatorException(message + " after the commit was sent (not repeated) caused by:", th);
            }
            throw new MisaRiaDelegatorWithPossibleRepeatException(message + " caused by:", th);
        }
    }

    private MisaRiaOutputParameter exchange(Socket socket, MisaRiaInputParameter misaRiaInputParameter,
                                            MisaRiaQueueOperationSequenceType operationType, byte[] input,
                                            boolean[] committed) throws Throwable {
        // The commit carries the same token as the request it answers.
        Long transmissionToken = ThreadLocalRandom.current().nextLong();
        MisaRiaCommunicationProtocolInput request = createProtocolInput(misaRiaInputParameter, operationType, BEGIN_TRANSMISSION, transmissionToken);
        // Only the first message carries the input bytes; the commit has none.
        request.setInput(input);
        misaRiaCommunicationQueueProtocolUtil.send(socket, request);
        MisaRiaCommunicationProtocolOutput reply = misaRiaCommunicationQueueProtocolUtil.receive(socket);
        // Deserialized before the tag is checked, so the first reply's payload is the result
        // whatever its tag.
        MisaRiaOutputParameter misaRiaOutputParameter = toOutputParameter(reply);
        // For example, a first reply with tag 0 is returned at once, and no commit is sent.
        if (reply.getControlTag() != CONTINUE_TRANSMISSION) {
            return misaRiaOutputParameter;
        }
        // Set before the commit is sent, so a failure while sending it is not repeated either,
        // because the server may already have received it.
        committed[0] = true;
        misaRiaCommunicationQueueProtocolUtil.send(socket,
                createProtocolInput(misaRiaInputParameter, operationType, CONTINUE_TRANSMISSION, transmissionToken));
        MisaRiaCommunicationProtocolOutput end = misaRiaCommunicationQueueProtocolUtil.receive(socket);
        // The first reply stays the result only when the end message has tag 0 and no payload;
        // otherwise the end message's own content is returned.
        if (end.getControlTag() != END_TRANSMISSION || (end.getOutput() != null && end.getOutput().length > 0)) {
            // the server could not finish after the commit and sent its error
            return toOutputParameter(end);
        }
        return misaRiaOutputParameter;
    }

    private MisaRiaCommunicationProtocolInput createProtocolInput(MisaRiaInputParameter misaRiaInputParameter,
                                                                  MisaRiaQueueOperationSequenceType operationType,
                                                                  byte controlTag, Long transmissionToken) {
        // Only the names and ids go into the builder; tag, token and target type are set
        // afterwards because they differ between the request and the commit.
        MisaRiaCommunicationProtocolInput protocolInput = new MisaRiaCommunicationProtocolInput.Builder()
                .microserviceName(misaRiaInputParameter.getApplicationName())
                .requestId(misaRiaInputParameter.getRequestId())
                .sessionId(misaRiaInputParameter.getSessionId())
                .createMisaRiaCommunicationProtocolInput();
        protocolInput.setControlTag(controlTag);
        protocolInput.setTransmissionToken(transmissionToken);
        // a publication goes only to the subscriber on the main server's own node
        protocolInput.setAdditional1(operationType == MisaRiaQueueOperationSequenceType.START_EXECUTE_TASK_WITHOUT_RESULT_SEQUENCE
                ? CommunicationInputType.PUBLISH_SUBSCRIBER.getName() : CommunicationInputType.QUEUE.getName());
        return protocolInput;
    }

    private MisaRiaOutputParameter toOutputParameter(MisaRiaCommunicationProtocolOutput reply) throws Throwable {
        byte[] output = reply.getOutput();
        // An empty or missing payload gives an empty output parameter without calling the
        // serializer.
        if (output == null || output.length == 0) {
            return new MisaRiaOutputParameter();
        }
        return (MisaRiaOutputParameter) misaRiaSerializer.deserialize(output);
    }

    private static MisaRiaQueueOperationSequenceType getOperationType(MisaRiaInputParameter misaRiaInputParameter) {
        // An operation given explicitly in the map takes precedence over the method name; a value
        // of any other type is ignored.
        Object operationType = misaRiaInputParameter.getFromMap(MisaRiaQueueKey.QUEUE_OPERATION_TYPE);
        if (operationType instanceof MisaRiaQueueOperationSequenceType) {
            return (MisaRiaQueueOperationSequenceType) operationType;
        }
        String methodName = misaRiaInputParameter.getMethodName();
        // A missing method name is treated like an unknown one: one plain call.
        if (methodName == null) {
            return MisaRiaQueueOperationSequenceType.GET_TASK_STATUS_SEQUENCE;
        }
        switch (methodName) {
            case "putTaskInput":
            // Both names put a task, so delegate prepares their input with the put-task
            // preparation.
            case "publishTaskToAllSubscribers":
                return MisaRiaQueueOperationSequenceType.PUT_TASK_ON_QUEUE_SEQUENCE;
            case "getTaskResult":
                return MisaRiaQueueOperationSequenceType.GET_TASK_RESULT_SEQUENCE;
            case "startExecuteTask":
                return MisaRiaQueueOperationSequenceType.START_EXECUTE_TASK_SEQUENCE;
            case "startExecuteTaskOnAllAvailableSubscribers":
                return MisaRiaQueueOperationSequenceType.START_EXECUTE_TASK_WITHOUT_RESULT_SEQUENCE;
            case "putTaskResult":
                return MisaRiaQueueOperationSequenceType.PUT_TASK_RESULT_SEQUENCE;
            case "removeAllTaskInformation":
                return MisaRiaQueueOperationSequenceType.REMOVE_ALL_TASK_INFORMATION;
            default:
                // one call of the named method, answered at once
                return MisaRiaQueueOperationSequenceType.GET_TASK_STATUS_SEQUENCE;
        }
    }
}
