/*
 * Builds what exampleCallsService depends on. The priority balancer feeds an RMC delegator that
 * uses the system container's serializer. That delegator backs a proxy producer bound to
 * microservice "queue", which the interface producer wraps, and queueChannelManagerService asks it
 * for a proxy of the remote channel manager bean. Spring resolves each method parameter by type
 * from the bean above it, so creating the channel manager bean builds the whole chain first. The
 * inner invoker needs none of this chain.
 */
package com.misaria.example.service.impl.configuration;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.balancer.ext.impl.priority.MisaRiaPriorityLoadBalancerImpl;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.impl.client.delegator.balance.MisaRiaRMCLoadBalancerDelegatorImpl;
import com.misaria.impl.client.proxy.remote.producer.ext.MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl;
import com.misaria.impl.producer.microservice.interfaces.MisaRiaDefaultMicroserviceInterfaceProducerImpl;
import com.misaria.impl.service.invoker.MisaRiaInvokerInnerServiceImpl;
import com.misaria.interfaces.microservice.partofjlupin.asynchronous.service.channel.MisaRiaChannelManagerService;
import com.misaria.interfaces.producer.microservice.interfaces.MisaRiaMicroserviceInterfaceProducer;
import com.misaria.interfaces.service.MisaRiaService;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;

/**
 * What exampleCallsService calls with. The load balancer (of the type a microservice uses: to the
 * main servers of the zone, which relay to the target microservice) is a bean the platform starts
 * and refreshes; the rest are parts of the platform, not beans to be called remotely.
 */
@Configuration
public class ExampleCallsConfiguration {

    /**
     * Shared with ExampleCallsServiceImpl, which picks its constructor arguments by the two bean
     * name constants and opens the channel named by CHANNEL_NAME.
     */
    public static final String QUEUE_MICROSERVICE_NAME = "queue";
    public static final String CHANNEL_NAME = "sample";
    public static final String QUEUE_CHANNEL_MANAGER_SERVICE = "queueChannelManagerService";
    public static final String INNER_SERVICE_INVOKER = "exampleInnerServiceInvoker";

    private static final int HOW_OFTEN_CHECKING_SERVER_IN_MILLIS = 5000;
    private static final int REPEATS_AMOUNT = 3;

    @Bean(name = "exampleLoadBalancer")
    public MisaRiaPriorityLoadBalancerImpl exampleLoadBalancer() {
        // The logger is read from the system container when this bean is built.
        return new MisaRiaPriorityLoadBalancerImpl(MisaRiaSystemContainer.getInstance().getMisaRiaLogger(),
                HOW_OFTEN_CHECKING_SERVER_IN_MILLIS, REPEATS_AMOUNT, MisaRiaBalancerType.INNER_MICROSERVICE);
    }

    @Bean(name = "queueMicroserviceInterfaceProducer")
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public MisaRiaMicroserviceInterfaceProducer queueMicroserviceInterfaceProducer(MisaRiaPriorityLoadBalancerImpl exampleLoadBalancer) {
        // The serializer is the one the system container holds, where the outside client names FST
        // itself.
        MisaRiaRMCLoadBalancerDelegatorImpl delegator = new MisaRiaRMCLoadBalancerDelegatorImpl(exampleLoadBalancer,
                MisaRiaSystemContainer.getInstance().getMisaRiaSerializer());
        return new MisaRiaDefaultMicroserviceInterfaceProducerImpl(
                new MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(QUEUE_MICROSERVICE_NAME, delegator));
    }

    @Bean(name = QUEUE_CHANNEL_MANAGER_SERVICE)
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public MisaRiaChannelManagerService queueChannelManagerService(MisaRiaMicroserviceInterfaceProducer queueMicroserviceInterfaceProducer) {
        // The proxy addresses the channel service bean of microservice "queue" by this remote bean
        // name.
        return queueMicroserviceInterfaceProducer.produceObject(MisaRiaChannelManagerService.class, "misaRiaChannelManagerService");
    }

    /**
     * Runs the current call's service and method again, in their MisaRiaServiceDTO form, through
     * the inner service processor.
     */
    @Bean(name = INNER_SERVICE_INVOKER)
    @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
    public MisaRiaService exampleInnerServiceInvoker() {
        // Built with no references to other beans; what it runs comes from the current call at
        // call time.
        return new MisaRiaInvokerInnerServiceImpl();
    }
}
