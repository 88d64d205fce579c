package com.misaria.impl.client.delegator.helper.preparer;

import com.misaria.common.enums.queue.MisaRiaQueueKey;
import com.misaria.common.enums.queue.MisaRiaQueueOperationSequenceType;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

/**
 * MisaRia QUEUE communication protocol input parameter preparer helper
 */
public class MisaRiaQueueLoadBalancerDelegatorPreparerHelper {

    /**
     * MisaRiaSerializer implementation
     */
    private MisaRiaSerializer misaRiaSerializer;

    /**
     * Basic constructor for MisaRiaQueueLoadBalancerDelegatorPreparerHelper
     *
     * @param misaRiaSerializer MisaRiaSerializer implementation
     */
    public MisaRiaQueueLoadBalancerDelegatorPreparerHelper(MisaRiaSerializer misaRiaSerializer) {
        this.misaRiaSerializer = misaRiaSerializer;
    }

    /**
     * Prepare MisaRiaInputParameter instance as byte array to do put task
     *
     * @param misaRiaInputParameter MisaRiaInputParameter instance
     * @return Serialized MisaRiaInputParameter instance
     * @throws MisaRiaDelegatorException   MisaRiaDelegatorException error for error-not-repeatable occurred
     */
    public byte[] prepareMisaRiaInputParameterAsByteArrayBeforeDoPutTask(MisaRiaInputParameter misaRiaInputParameter)
            throws MisaRiaDelegatorException {

        // The operation type goes into the parameter's own map, so it travels inside the
        // serialized bytes; the caller's object is changed.
        try {
            // set QueueOperationType as PUT_TASK_ON_QUEUE_SEQUENCE
            misaRiaInputParameter.addToMap(MisaRiaQueueKey.QUEUE_OPERATION_TYPE,
                    MisaRiaQueueOperationSequenceType.PUT_TASK_ON_QUEUE_SEQUENCE);

            // Only the last parameter gets special handling, and only when it is non-null and an
            // Object[].
            if (misaRiaInputParameter.getParamArray() != null) {
                Object[] paramArray = misaRiaInputParameter.getParamArray();
                int size = paramArray.length;
                if (size > 0 && paramArray[size - 1] != null) {
                    // Primitive arrays such as int[] are not Object[] and are serialized as part
                    // of the whole parameter.
                    if (paramArray[size - 1] instanceof Object[]) {
                        // if last object is array this means that this is variable list of arguments
                        Object[] lastParamAsArray = (Object[])paramArray[size - 1];
                        // size is reused here and now counts the variable arguments, not the
                        // parameters.
                        size = lastParamAsArray.length;
                        for (int i = 0; i < size; i++) {
                            // Each variable argument is replaced in place by its serialized bytes,
                            // so the outer serialization below carries byte arrays. For args ("a",
                            // 5) the last slot holds two byte arrays. If one element fails, the
                            // elements before it stay replaced.
                            lastParamAsArray[i] = this.misaRiaSerializer.serialize(lastParamAsArray[i]);
                        }
                    }
                }
            }

            byte[] misaRiaInputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaInputParameter);

            return misaRiaInputParameterAsByteArray;
        } catch (Throwable th) {
            // Any failure is reported as not repeatable, with the session and request ids in the
            // message.
            throw new MisaRiaDelegatorException(
                    "an unexpected error (with no possible to repeat) occurred during during " +
                            "executing prepareMisaRiaInputParameterAsByteArrayBeforeDoPutTask function described by " +
                            "session id:" + misaRiaInputParameter.getSessionId() +
                            " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:",
                    th);
        }
    }

    /**
     * Prepare MisaRiaInputParameter instance as byte array with set appropriate operation for QUEUE communication protocol
     *
     * @param misaRiaInputParameter            MisaRiaInputParameter instance
     * @param misaRiaQueueOperationSequenceType MisaRiaQueueOperationSequenceType which describe operation
     *                                         of QUEUE communication protocol
     * @return Serialized MisaRiaInputParameter instance
     * @throws MisaRiaDelegatorException   MisaRiaDelegatorException error for error-not-repeatable occurred
     */
    public byte[] standardPrepare(MisaRiaInputParameter misaRiaInputParameter,
                                      MisaRiaQueueOperationSequenceType misaRiaQueueOperationSequenceType)
            throws MisaRiaDelegatorException {

        // Same as the put-task preparation, but with the caller's operation type and no handling
        // of variable arguments.
        try {
            // set QueueOperationType as the given operation
            misaRiaInputParameter.addToMap(MisaRiaQueueKey.QUEUE_OPERATION_TYPE,
                    misaRiaQueueOperationSequenceType);

            byte[] misaRiaInputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaInputParameter);

            return misaRiaInputParameterAsByteArray;
        } catch (Throwable th) {
            throw new MisaRiaDelegatorException(
                    "an unexpected error (with no possible to repeat) occurred during during " +
                            "executing standardPrepare function described by " +
                            "session id:" + misaRiaInputParameter.getSessionId() +
                            " and request id:" + misaRiaInputParameter.getRequestId() + " caused by:",
                    th);
        }
    }
}
