/*
 * Produces an application container backed by Spring: the overridden producer method returns an
 * anonymous container whose context is built from HttpSessionRepositorySpringConfiguration.
 */
package com.misaria.impl.microservice.partofjlupin.httpsessionrepository.configuration;

import com.misaria.impl.container.application.spring.MisaRiaAbstractSpringApplicationContainer;
import com.misaria.interfaces.configuration.microservice.container.application.MisaRiaAbstractApplicationContainerProducer;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public class HttpSessionRepositoryMisaRiaConfiguration extends MisaRiaAbstractApplicationContainerProducer {
    @Override
    public MisaRiaApplicationContainer produceMisaRiaApplicationContainer() {
        // The anonymous subclass overrides only the context accessor.
        return new MisaRiaAbstractSpringApplicationContainer() {
            @Override
            public AbstractApplicationContext getAbstractApplicationContext() {
                // Each call builds a new context, which the annotation-config constructor
                // registers and refreshes at once, so two calls yield two separate contexts.
                return new AnnotationConfigApplicationContext(HttpSessionRepositorySpringConfiguration.class);
            }
        };
    }
}
