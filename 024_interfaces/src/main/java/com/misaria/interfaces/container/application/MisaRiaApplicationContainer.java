package com.misaria.interfaces.container.application;

import com.misaria.interfaces.container.application.exception.MisaRiaApplicationContainerException;

/**
 * The beans of one microservice, found by name. There is one container per microservice JVM,
 * made by the producer class that the microservice's configuration names.
 */
public interface MisaRiaApplicationContainer {

    /**
     * Builds the beans; getObject works only after this.
     */
    void start() throws MisaRiaApplicationContainerException;

    /**
     * Destroys the beans.
     */
    void stop() throws MisaRiaApplicationContainerException;

    /**
     * @return the bean of that name, or null when there is none
     */
    Object getObject(String beanName) throws MisaRiaApplicationContainerException;

    /**
     * The same lookup for callers that name the microservice (the application name of the call,
     * or null). A container holds only its own microservice's beans, so the name does not change
     * where the bean is looked for.
     */
    Object getObject(String applicationName, String beanName) throws MisaRiaApplicationContainerException;
}
