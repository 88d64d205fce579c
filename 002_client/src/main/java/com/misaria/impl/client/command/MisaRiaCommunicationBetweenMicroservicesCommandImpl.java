/*
 * Adds the caller and target microservice names to every command failure. The base
 * executeWitResult runs unchanged. When it throws, the exception is rebuilt with a message naming
 * both services and this class's own error code. Both names are fixed at construction and are used
 * only in that message.
 */
package com.misaria.impl.client.command;

import com.misaria.interfaces.client.command.exception.MisaRiaCommandException;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;

public class MisaRiaCommunicationBetweenMicroservicesCommandImpl extends MisaRiaCommandImpl {

    /**
     * From microservice name
     */
    protected String fromMicroservice;

    /**
     * To microservice name
     */
    protected String toMicroservice;

    public MisaRiaCommunicationBetweenMicroservicesCommandImpl(MisaRiaDelegator misaRiaDelegator,
                                                              String fromMicroservice,
                                                              String toMicroservice) {
        super(misaRiaDelegator);
        this.fromMicroservice = fromMicroservice;
        this.toMicroservice = toMicroservice;
    }

    @Override
    public Object executeWitResult(MisaRiaInputParameter input) throws MisaRiaCommandException {
        try {
            return super.executeWitResult(input);
        } catch (MisaRiaCommandException e) {
            // Reasons, solutions and the additional error code map are copied from the caught
            // exception, and that exception becomes the cause. For names "orders" and "billing",
            // the message reads "...from:orders to:billing caused by:".
            MisaRiaCommandException misaRiaCommandException =
                    new MisaRiaCommandException(
                            "delegate error occurred during communication between microservices from:" +
                                    this.fromMicroservice + " to:" + this.toMicroservice + " caused by:",
                            "com.misaria.impl.client.command.MisaRiaBetweenMicroservicesCommandImpl.error.01",
                            e,
                            e.getErrorReasons(),
                            e.getErrorSolutions(),
                            e.getAdditionalErrorCodeMap());
            // This constructor call takes no byte array, so the serialized throwable is copied
            // over afterwards and is not lost.
            misaRiaCommandException.setThrowableAsByteArray(e.getThrowableAsByteArray());
            throw misaRiaCommandException;
        }
    }
}
