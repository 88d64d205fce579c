/*
 * Declares the contract of a load balancer. executeBalanceCommunication picks a server for the
 * microservice and port type, runs the given function over a socket to that server and returns
 * whatever the function returns. start and stop bracket the balancer's use.
 */
package com.misaria.interfaces.balancer;

import com.misaria.interfaces.balancer.function.MisaRiaLoadBalancerCommunicationResultFunction;
import com.misaria.interfaces.common.enums.PortType;

/**
 * Picks a server for a microservice name and hands the communication function an open socket to it.
 * I and O name the kind of protocol input and output its users exchange over that socket.
 */
public interface MisaRiaLoadBalancer<I, O> {

    <T> T executeBalanceCommunication(String microserviceName, PortType portType,
                                      MisaRiaLoadBalancerCommunicationResultFunction misaRiaLoadBalancerCommunicationResultFunction) throws Throwable;

    void start();

    void stop();

    /**
     * The interval, in milliseconds, between checks of the servers.
     */
    int getHowOftenCheckingServerInMillis();

    int getServerAmountBasedOnServiceRepository(String microserviceName);
}
