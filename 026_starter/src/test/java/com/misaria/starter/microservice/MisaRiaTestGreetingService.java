/*
 * A test service bean that holds the injected load balancer only to report its server count. greet
 * and fail use no state, and fail always throws IllegalStateException carrying the given message.
 */
package com.misaria.starter.microservice;

import com.misaria.impl.balancer.base.MisaRiaBaseLoadBalancer;

/**
 * The service bean of the test microservice the integration tests start.
 */
public class MisaRiaTestGreetingService {

    private final MisaRiaBaseLoadBalancer loadBalancer;

    public MisaRiaTestGreetingService(MisaRiaBaseLoadBalancer loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    public String greet(String name) {
        return "hello " + name;
    }

    public String fail(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * How many servers the microservice's load balancer knows for the name: the main servers of
     * the zone the main server sent.
     */
    public int serversFor(String microserviceName) {
        // Nothing is cached here, so each call returns the balancer's current count for that name.
        return loadBalancer.getServerAmountBasedOnServiceRepository(microserviceName);
    }
}
