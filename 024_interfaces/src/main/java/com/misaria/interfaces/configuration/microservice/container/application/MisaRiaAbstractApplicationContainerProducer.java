/*
 * Abstract base whose single method yields the application container of a microservice.
 */
package com.misaria.interfaces.configuration.microservice.container.application;

import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;

/**
 * Base of the class that a microservice's configuration names (applicationContainerProducerClassName):
 * the microservice start makes it through its public no-argument constructor and takes the
 * application container from it.
 */
public abstract class MisaRiaAbstractApplicationContainerProducer {

    /**
     * Returns the container that the microservice start then uses; this base neither checks the
     * result for null nor starts it.
     */
    public abstract MisaRiaApplicationContainer produceMisaRiaApplicationContainer();
}
