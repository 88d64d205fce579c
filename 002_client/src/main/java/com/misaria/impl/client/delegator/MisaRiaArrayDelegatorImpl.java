/*
 * Sends one request through an ordered array of delegators and keeps the last successful reply.
 * before and after are forwarded to each element in array order. delegate gives the same input to
 * every element, logging and skipping those that throw MisaRiaDelegatorException. It throws its
 * own exception when the final result is null, as with a null or empty array.
 */
package com.misaria.impl.client.delegator;

import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

public class MisaRiaArrayDelegatorImpl implements MisaRiaDelegator {
    private MisaRiaDelegator[] misaRiaDelegators;
    private MisaRiaLogger misaRiaLogger;

    public MisaRiaArrayDelegatorImpl(MisaRiaDelegator[] misaRiaDelegators, MisaRiaLogger misaRiaLogger) {
        this.misaRiaDelegators = misaRiaDelegators;
        this.misaRiaLogger = misaRiaLogger;
    }

    @Override
    public void after() throws MisaRiaDelegatorException {
        if (misaRiaDelegators != null) {
            // An exception from one delegator propagates and skips the rest of the array; before
            // behaves the same way.
            for (MisaRiaDelegator misaRiaDelegator :
                    misaRiaDelegators) {
                misaRiaDelegator.after();
            }
        }
    }

    @Override
    public void before() throws MisaRiaDelegatorException {
        if (misaRiaDelegators != null) {
            for (MisaRiaDelegator misaRiaDelegator :
                    misaRiaDelegators) {
                misaRiaDelegator.before();
            }
        }
    }

    @Override
    public MisaRiaOutputParameter delegate(MisaRiaInputParameter misaRiaInputParameter) throws MisaRiaDelegatorException {
        // Overwritten by each call that does not throw. With A succeeding, B failing and C
        // succeeding, C's result is returned and B is logged as index 1.
        MisaRiaOutputParameter misaRiaOutputParameter = null;

        if (misaRiaDelegators != null) {
            // Incremented after the try block on both paths, so it always equals the current array
            // position.
            int i=0;
            for (MisaRiaDelegator misaRiaDelegator :
                    misaRiaDelegators) {
                try {
                    if(misaRiaLogger.getLogMode().equals(LogMode.DEBUG)){
                        misaRiaLogger.log(1, LogMode.DEBUG, "delegate by delegator:"+misaRiaDelegator);
                    }
                    misaRiaOutputParameter = misaRiaDelegator.delegate(misaRiaInputParameter);
                } catch (MisaRiaDelegatorException misaRiaDelegatorException) {
                    misaRiaLogger.log(12, LogMode.ERROR, "en error occurred during sending MisaRiaInputParameter by delegator:"+misaRiaDelegator+" available by index:"+i+", error details:",misaRiaDelegatorException);
                }
                i++;
            }
        }

        if (misaRiaOutputParameter != null) {
            return misaRiaOutputParameter;
        } else {
            throw new MisaRiaDelegatorException("no object was send to any server by asynchronous invocation, every server during probe to send message was unavailable");
        }
    }

    /**
     * A delegate loop already running keeps walking the array it started with, because the
     * for-each reads the reference once.
     */
    public void setMisaRiaDelegator(MisaRiaDelegator[] misaRiaDelegators) {
        this.misaRiaDelegators = misaRiaDelegators;
    }

}
