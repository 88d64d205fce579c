/*
 * Contract for running a sequence over a parameter array and returning its final result.
 */
package com.misaria.impl.service.sequencer.strategy;

public interface MisaRiaMultiParamsServiceSequencerStrategy {

    public Object doSequence(Object[] paramsArray) throws Throwable;
}
