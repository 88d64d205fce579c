/*
 * Runs a request in the same process by handing it straight to a MisaRiaServiceProcessor, with no
 * serialization or network. before and after have nothing to prepare, so only delegate does work.
 * It rejects a null input, logs the target service name at DEBUG level and returns the processor's
 * result unchanged.
 */
package com.misaria.impl.client.delegator;

import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;

public class MisaRiaLocalDelegatorImpl implements MisaRiaDelegator {
    private MisaRiaServiceProcessor misaRiaServiceProcessor;
    private MisaRiaLogger misaRiaLogger;

    public MisaRiaLocalDelegatorImpl(MisaRiaServiceProcessor misaRiaServiceProcessor, MisaRiaLogger misaRiaLogger) {
        this.misaRiaServiceProcessor = misaRiaServiceProcessor;
        this.misaRiaLogger = misaRiaLogger;
    }

    /**
     * No-op, so an array delegator that calls before and after on each element passes through this
     * one without effect.
     */
    @Override
    public void after() throws MisaRiaDelegatorException {

    }

    @Override
    public void before() throws MisaRiaDelegatorException {

    }

    @Override
    public MisaRiaOutputParameter delegate(MisaRiaInputParameter misaRiaInputParameter) throws MisaRiaDelegatorException {
        // Every failure leaves as MisaRiaDelegatorException with its cause attached, including any
        // Error from the processor. The null-input exception below is caught here too and wrapped
        // once more.
        try {
            if (misaRiaInputParameter == null) {
                throw new MisaRiaDelegatorException("MisaRiaInputParameter object is null");
            }

            // The mode check means the string concatenation only happens when DEBUG is active.
            if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                misaRiaLogger.log(1, LogMode.DEBUG, "delegate to service:"+misaRiaInputParameter.getServiceName());
            }
            // The null check above runs first, so getServiceName is never called on a null input.
            return misaRiaServiceProcessor.invoke(misaRiaInputParameter);

        } catch (Throwable th) {
            throw new MisaRiaDelegatorException("unexpected delegate error occurred", th);
        }
    }

}
