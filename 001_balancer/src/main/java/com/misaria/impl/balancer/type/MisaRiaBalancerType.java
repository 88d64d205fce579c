/*
 * Lists three kinds of load balancer, with no fields or behaviour.
 */
package com.misaria.impl.balancer.type;

public enum MisaRiaBalancerType {
    INNER_PROCESS_MANAGER,
    INNER_MICROSERVICE,
    OUTER_CLIENT;
}
