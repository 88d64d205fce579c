/*
 * Sends an input through the delegator set at construction and turns the reply into either a
 * result object or a MisaRiaCommandException. The delegator is held in a protected field, so
 * subclasses reuse the same one. executeWitResult gives each failure its own error code: a null
 * reply, a reported service error with or without an exception model, a delegator failure, and any
 * other throwable. execute has an empty body and getOutput returns null.
 */
package com.misaria.impl.client.command;

import com.misaria.interfaces.client.command.MisaRiaCommand;
import com.misaria.interfaces.client.command.exception.MisaRiaCommandException;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

/**
 * Base implementation of MisaRiaCommand interface
 */
public class MisaRiaCommandImpl implements MisaRiaCommand {

    /**
     * MisaRiaDelegator instance
     */
    protected MisaRiaDelegator misaRiaDelegator;

    /**
     * Basic constructor for MisaRiaCommandImpl
     *
     * @param misaRiaDelegator            MisaRiaDelegator instance
     */
    public MisaRiaCommandImpl(MisaRiaDelegator misaRiaDelegator) {
        this.misaRiaDelegator = misaRiaDelegator;
    }

    public void execute() throws MisaRiaCommandException {
    }

    /**
     * Turns the delegator's reply into a result or a MisaRiaCommandException, so callers see only
     * that exception type.
     */
    @Override
    public Object executeWitResult(MisaRiaInputParameter input) throws MisaRiaCommandException {
        MisaRiaOutputParameter output = null;
        try {
            // A MisaRiaDelegatorException thrown here is caught further down and reported under
            // error code 05.
            output = this.misaRiaDelegator.delegate(input);

            // A null reply is reported as an error (code 03), so callers never receive a null that
            // stands for a missing reply.
            if (output == null) {
                throw new MisaRiaCommandException(
                        "MisaRiaOutputParameter object is null after delegate method invoked on MisaRiaDelegator, " +
                                "information MisaRiaDelegator impl or service tier",
                        "com.misaria.impl.client.command.MisaRiaDefaultCommandImpl.error.03");
            }

            // The service tier flagged a failure, so its exception model supplies the message,
            // code, reasons, solutions and additional error code map for the exception thrown to
            // the caller.
            if (output.isExecutedServiceError()) {
                MisaRiaCommandException misaRiaCommandException = null;
                // With no model there is nothing to copy, so code 04 is raised with null reasons,
                // solutions and map.
                if (output.getMisaRiaExceptionModel() == null) {
                    throw new MisaRiaCommandException(
                            "MisaRiaExceptionModel from service tier is null and no error message has received, " +
                                    "information source stack trace",
                            "com.misaria.impl.client.command.MisaRiaDefaultCommandImpl.error.04",
                            null,
                            null,
                            null);
                }
                // The first attempt also passes the serialized throwable bytes. If building the
                // exception that way throws, the fallback at 71 leaves out the byte array, so the
                // service's message and code still reach the caller.
                try {
                    misaRiaCommandException =
                            new MisaRiaCommandException(
                                    output.getMisaRiaExceptionModel().getErrorMessage(),
                                    output.getMisaRiaExceptionModel().getErrorCode(),
                                    output.getMisaRiaExceptionModel().getThrowableAsByteArray(),
                                    output.getMisaRiaExceptionModel().getErrorReasons(),
                                    output.getMisaRiaExceptionModel().getErrorSolutions(),
                                    output.getMisaRiaExceptionModel().getAdditionalErrorCodeMap());
                } catch (Throwable th) {
                    misaRiaCommandException =
                            new MisaRiaCommandException(
                                    output.getMisaRiaExceptionModel().getErrorMessage(),
                                    output.getMisaRiaExceptionModel().getErrorCode(),
                                    output.getMisaRiaExceptionModel().getErrorReasons(),
                                    output.getMisaRiaExceptionModel().getErrorSolutions(),
                                    output.getMisaRiaExceptionModel().getAdditionalErrorCodeMap());
                }
                throw misaRiaCommandException;
            }

            // The success path; the result object is returned exactly as the reply carries it.
            return output.getResultObject();
        } catch (MisaRiaCommandException jlce) {
            // Exceptions built above are rethrown unchanged. Without this catch, the Throwable
            // clause below would wrap them again under code 06 and hide the original code.
            throw jlce;
        } catch (MisaRiaDelegatorException jlde) {
            // Delegator failures get code 05 and keep the delegator exception as their cause.
            throw new MisaRiaCommandException(
                    "delegate error occurred caused by:",
                    "com.misaria.impl.client.command.MisaRiaDefaultCommandImpl.error.05", jlde);
        } catch (Throwable th) {
            // Anything else, such as a runtime exception from the reply's getters, becomes code 06
            // with the throwable as its cause.
            throw new MisaRiaCommandException(
                    "unexpected error occurred caused by:",
                    "com.misaria.impl.client.command.MisaRiaDefaultCommandImpl.error.06", th);
        }
    }

    public MisaRiaOutputParameter getOutput() {
        return null;
    }
}
