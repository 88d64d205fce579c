/*
 * Supplies the test microservice's application container. It is an anonymous Spring container
 * whose context is built from MisaRiaTestMicroserviceConfiguration, so its beans are the greeting
 * service and the load balancer that the service takes.
 */
package com.misaria.starter.microservice;

import com.misaria.impl.container.application.spring.MisaRiaAbstractSpringApplicationContainer;
import com.misaria.interfaces.configuration.microservice.container.application.MisaRiaAbstractApplicationContainerProducer;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * The producer the test microservice's configuration names.
 */
public class MisaRiaTestApplicationContainerProducer extends MisaRiaAbstractApplicationContainerProducer {

    @Override
    public MisaRiaApplicationContainer produceMisaRiaApplicationContainer() {
        return new MisaRiaAbstractSpringApplicationContainer() {
            @Override
            public AbstractApplicationContext getAbstractApplicationContext() {
                // A new annotation context, with new beans, is built on every call, and nothing
                // here keeps it for reuse.
                return new AnnotationConfigApplicationContext(MisaRiaTestMicroserviceConfiguration.class);
            }
        };
    }
}
