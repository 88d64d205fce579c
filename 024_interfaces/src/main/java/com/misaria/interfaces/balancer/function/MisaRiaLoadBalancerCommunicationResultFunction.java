package com.misaria.interfaces.balancer.function;

import java.net.Socket;

/**
 * The talk over one socket that a load balancer opened to the chosen server.
 */
public interface MisaRiaLoadBalancerCommunicationResultFunction {

    <T> T doCommunication(Socket socket) throws Throwable;
}
