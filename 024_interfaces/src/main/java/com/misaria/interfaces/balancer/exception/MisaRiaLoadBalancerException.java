/*
 * Checked exception for a load balancer request that could not be completed, with an optional
 * cause for the underlying failure.
 */
package com.misaria.interfaces.balancer.exception;

/**
 * A load balancer could not carry out a request (no server, or every attempt failed).
 */
public class MisaRiaLoadBalancerException extends Exception {

    public MisaRiaLoadBalancerException(String message) {
        super(message);
    }

    public MisaRiaLoadBalancerException(String message, Throwable cause) {
        super(message, cause);
    }
}
