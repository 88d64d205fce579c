/*
 * Declares the test microservice's two beans. Spring passes the balancer bean into greetingService
 * by type, so the service and the context share one balancer instance.
 */
package com.misaria.starter.microservice;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.balancer.ext.impl.priority.MisaRiaPriorityLoadBalancerImpl;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Spring configuration of the test microservice: a service bean and a load balancer.
 */
@Configuration
public class MisaRiaTestMicroserviceConfiguration {

    @Bean
    public MisaRiaPriorityLoadBalancerImpl loadBalancer() {
        // The logger is read from the system container when the context builds this bean.
        // INNER_MICROSERVICE is the same balancer type that ExampleCallsConfiguration uses.
        return new MisaRiaPriorityLoadBalancerImpl(MisaRiaSystemContainer.getInstance().getMisaRiaLogger(), 60000, 1,
                MisaRiaBalancerType.INNER_MICROSERVICE);
    }

    @Bean
    public MisaRiaTestGreetingService greetingService(MisaRiaPriorityLoadBalancerImpl loadBalancer) {
        return new MisaRiaTestGreetingService(loadBalancer);
    }
}
