/*
 * Generic single operation: takes positional arguments and returns a result whose type the caller
 * picks.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.function;

public interface MisaRiaBalancingMicroserviceProcessManagerFunction {

    <T> T doFunction(Object[] arguments);
}
