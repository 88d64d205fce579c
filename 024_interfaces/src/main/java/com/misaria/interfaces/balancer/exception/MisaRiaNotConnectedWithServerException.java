/*
 * Checked exception for a failed connection to a single server. It is separate from
 * MisaRiaLoadBalancerException, so a caller can tell the two apart and try another server.
 */
package com.misaria.interfaces.balancer.exception;

/**
 * A load balancer could not open a connection to one server; another server may still be tried.
 */
public class MisaRiaNotConnectedWithServerException extends Exception {

    public MisaRiaNotConnectedWithServerException(String message) {
        super(message);
    }

    public MisaRiaNotConnectedWithServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
