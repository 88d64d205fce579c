package com.misaria.impl.process.manager.impl.ext.balancing.function;

/**
 * The interface MisaRiaBalancingProcessManagerFunction.
 */
public interface MisaRiaBalancingProcessManagerFunction {

    <T> T doFunction(Object[] args);
}
