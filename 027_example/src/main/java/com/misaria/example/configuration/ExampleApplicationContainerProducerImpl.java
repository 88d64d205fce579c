/*
 * Gives the platform the example microservice's container. It is an anonymous
 * MisaRiaAbstractSpringApplicationContainer whose one override builds an annotation context from
 * ExampleSpringConfiguration, so the services, sequencers and exception handler found or declared
 * there become the container's beans.
 */
package com.misaria.example.configuration;

import com.misaria.impl.container.application.spring.MisaRiaAbstractSpringApplicationContainer;
import com.misaria.interfaces.configuration.microservice.container.application.MisaRiaAbstractApplicationContainerProducer;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * The producer named by the example microservice's configuration (applicationContainerProducerClassName):
 * a Spring application container built from ExampleSpringConfiguration.
 */
public class ExampleApplicationContainerProducerImpl extends MisaRiaAbstractApplicationContainerProducer {

    @Override
    public MisaRiaApplicationContainer produceMisaRiaApplicationContainer() {
        return new MisaRiaAbstractSpringApplicationContainer() {
            @Override
            public AbstractApplicationContext getAbstractApplicationContext() {
                // A fresh context is built on each call. The component scan also registers
                // ExampleCallsConfiguration, because it sits in a sub-package of the scanned
                // package.
                return new AnnotationConfigApplicationContext(ExampleSpringConfiguration.class);
            }
        };
    }
}
