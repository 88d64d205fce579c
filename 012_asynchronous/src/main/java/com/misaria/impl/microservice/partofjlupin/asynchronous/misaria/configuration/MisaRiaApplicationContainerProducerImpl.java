/*
 * Supplies the microservice's application container as a Spring-backed container. The returned
 * object is an anonymous MisaRiaAbstractSpringApplicationContainer whose context comes from the
 * annotated MicroserviceApplicationConfiguration class.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.misaria.configuration;

import com.misaria.impl.container.application.spring.MisaRiaAbstractSpringApplicationContainer;
import com.misaria.impl.microservice.partofjlupin.asynchronous.spring.configuration.MicroserviceApplicationConfiguration;
import com.misaria.interfaces.configuration.microservice.container.application.MisaRiaAbstractApplicationContainerProducer;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;

public class MisaRiaApplicationContainerProducerImpl extends MisaRiaAbstractApplicationContainerProducer {

	@Override
	public MisaRiaApplicationContainer produceMisaRiaApplicationContainer() {
		MisaRiaAbstractSpringApplicationContainer misaRiaAbstractSpringApplicationContainer = new MisaRiaAbstractSpringApplicationContainer() {
			@Override
			public AbstractApplicationContext getAbstractApplicationContext() {
				// The AnnotationConfigApplicationContext constructor registers the class and
				// refreshes the context at once. Each call therefore builds a new, separate
				// context with its own beans.
				AbstractApplicationContext abstractApplicationContext = new AnnotationConfigApplicationContext(
						MicroserviceApplicationConfiguration.class);
				return abstractApplicationContext;
			}
		};

		return misaRiaAbstractSpringApplicationContainer;
	}

}
