/*
 * A single method that takes the whole argument array and returns one result; any failure is
 * thrown as Throwable.
 */
package com.misaria.interfaces.service.sequencer;

/**
 * A bean that takes over a call: it gets the call's whole argument array and returns the
 * result. The service processor calls it in place of a named method.
 */
public interface MisaRiaMultiParamsServiceSequencer {

    Object doSequence(Object[] paramsArray) throws Throwable;
}
