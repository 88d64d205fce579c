/*
 * Contract for carrying a MisaRiaInputParameter to where the service runs and returning its
 * MisaRiaOutputParameter. Every implementation must supply before and after. start and stop
 * default to doing nothing.
 */
package com.misaria.interfaces.client.delegator;

import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

/**
 * Carries an input parameter to the place the service runs and brings back its output parameter.
 * start and stop do nothing unless the delegator holds resources (a load balancer, for example).
 */
public interface MisaRiaDelegator {

    void before() throws MisaRiaDelegatorException;

    void after() throws MisaRiaDelegatorException;

    MisaRiaOutputParameter delegate(MisaRiaInputParameter misaRiaInputParameter) throws MisaRiaDelegatorException;

    /**
     * The default is empty, so a delegator that holds no resources need not override start or
     * stop.
     */
    default void start() throws MisaRiaDelegatorException {
    }

    default void stop() throws MisaRiaDelegatorException {
    }
}
