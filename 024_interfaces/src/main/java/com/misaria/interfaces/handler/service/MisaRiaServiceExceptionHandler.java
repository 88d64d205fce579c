/*
 * Base for the exception handler of one microservice: a subclass must turn each remote-call
 * throwable into a MisaRiaExceptionModel, may override the empty hook for inner calls, and can
 * change the fallback message used when that turning itself fails.
 */
package com.misaria.interfaces.handler.service;

import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;

/**
 * Base of the handler that each microservice registers under the name
 * "misaRiaServiceExceptionHandler": the service processor hands it every throwable of a service
 * call, and sends the model it makes back to the caller.
 */
public abstract class MisaRiaServiceExceptionHandler {

    /**
     * Holds this default text until setHandleExceptionErrorMessage replaces it; the setter stores
     * null as well, because nothing here checks the value.
     */
    private String handleExceptionErrorMessage =
            "an unexpected error occurred while the service exception was being handled by the service exception handler";

    /**
     * Turns the throwable of a remote service call into the model sent to the caller.
     */
    public abstract MisaRiaExceptionModel handleServiceException(Throwable throwable);

    /**
     * Called when a service invoked by an inner (same microservice) call throws, before the
     * throwable goes on unchanged to the calling service. The processor has logged it already, so
     * by default there is nothing more to do; a handler may override this to record it.
     */
    public void handleInnerServiceException(Throwable throwable) {
    }

    /**
     * The message put into the model when handleServiceException itself failed.
     */
    public String getHandleExceptionErrorMessage() {
        return handleExceptionErrorMessage;
    }

    public void setHandleExceptionErrorMessage(String handleExceptionErrorMessage) {
        this.handleExceptionErrorMessage = handleExceptionErrorMessage;
    }
}
