/*
 * Sits between the entry points that receive a remote call and the code that runs it. before
 * checks the set-up, invoke turns each input parameter into an output parameter, and after ends
 * use.
 */
package com.misaria.interfaces.processor;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

/**
 * Runs a remote call on a bean of the microservice's application container. A failure of the
 * service comes back inside the output (executedServiceError and the exception model), never
 * as a thrown exception.
 */
public interface MisaRiaServiceProcessor {

    /**
     * Checks the processor's set-up before the first call.
     */
    void before();

    /**
     * Called when the processor is no longer used.
     */
    void after();

    /**
     * Callers read the error fields of the returned output instead of catching an exception from
     * this call.
     */
    MisaRiaOutputParameter invoke(MisaRiaInputParameter misaRiaInputParameter);
}
