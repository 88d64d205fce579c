/*
 * Singleton created when the class loads, with one volatile field, so a configuration set by the
 * start thread is visible to threads that read it later. Until that set, the getter returns null.
 */
package com.misaria.common.container.microservice;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;

/**
 * Holds, inside a microservice JVM, that microservice's own configuration. The microservice start
 * fills it.
 */
public class MisaRiaMicroserviceContainer {

    private static final MisaRiaMicroserviceContainer instance = new MisaRiaMicroserviceContainer();

    private volatile MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration;

    private MisaRiaMicroserviceContainer() {
    }

    public static MisaRiaMicroserviceContainer getInstance() {
        return instance;
    }

    public MisaRiaMicroserviceConfiguration getMisaRiaMicroserviceConfiguration() {
        return misaRiaMicroserviceConfiguration;
    }

    public void setMisaRiaMicroserviceConfiguration(MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration) {
        // Each call replaces the whole reference rather than merging into the previous one.
        this.misaRiaMicroserviceConfiguration = misaRiaMicroserviceConfiguration;
    }
}
