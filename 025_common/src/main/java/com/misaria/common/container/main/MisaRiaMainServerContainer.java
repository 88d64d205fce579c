/*
 * Process-wide singleton, created when the class loads, that holds three things. These are the
 * main server configuration, a concurrent microservice map keyed by name and filled one entry at a
 * time, and a technical map that is replaced whole. The volatile fields let a thread that reads
 * after a setter see the new reference. A lookup by an unknown name returns null.
 */
package com.misaria.common.container.main;

import com.misaria.common.configuration.main.MisaRiaMainServerConfiguration;
import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.configuration.technical.MisaRiaTechnicalConfiguration;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the main server's parts share about its configuration: main.yml, the configuration of
 * every microservice by name and of every technical process by name.
 */
public class MisaRiaMainServerContainer {

    private static final MisaRiaMainServerContainer instance = new MisaRiaMainServerContainer();

    private volatile MisaRiaMainServerConfiguration misaRiaMainServerConfiguration;
    /**
     * A ConcurrentHashMap, so adds and lookups from several threads need no outer lock. It rejects
     * null keys and values, so addMicroserviceConfiguration throws NullPointerException if given
     * either.
     */
    private final Map<String, MisaRiaMicroserviceConfiguration> misaRiaMicroserviceConfigurationMap =
            new ConcurrentHashMap<String, MisaRiaMicroserviceConfiguration>();
    /**
     * Starts as an empty map, so lookups never dereference null before the first set.
     */
    private volatile Map<String, MisaRiaTechnicalConfiguration> misaRiaTechnicalConfigurationMap =
            Collections.emptyMap();

    private MisaRiaMainServerContainer() {
    }

    public static MisaRiaMainServerContainer getInstance() {
        return instance;
    }

    public MisaRiaMainServerConfiguration getMisaRiaMainServerConfiguration() {
        return misaRiaMainServerConfiguration;
    }

    public void setMisaRiaMainServerConfiguration(MisaRiaMainServerConfiguration misaRiaMainServerConfiguration) {
        this.misaRiaMainServerConfiguration = misaRiaMainServerConfiguration;
    }

    /**
     * Returns the live map, not a copy; anything a caller puts or removes is seen by every other
     * reader.
     */
    public Map<String, MisaRiaMicroserviceConfiguration> getMisaRiaMicroserviceConfigurationMap() {
        return misaRiaMicroserviceConfigurationMap;
    }

    public MisaRiaMicroserviceConfiguration getMisaRiaMicroserviceConfiguration(String microserviceName) {
        return misaRiaMicroserviceConfigurationMap.get(microserviceName);
    }

    public void addMicroserviceConfiguration(String microserviceName, MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration) {
        // Adding again under the same name replaces the earlier configuration.
        misaRiaMicroserviceConfigurationMap.put(microserviceName, misaRiaMicroserviceConfiguration);
    }

    public Map<String, MisaRiaTechnicalConfiguration> getMisaRiaTechnicalConfigurationMap() {
        return misaRiaTechnicalConfigurationMap;
    }

    public void setMisaRiaTechnicalConfigurationMap(Map<String, MisaRiaTechnicalConfiguration> misaRiaTechnicalConfigurationMap) {
        // Null becomes an immutable empty map, so getMisaRiaTechnicalConfiguration keeps working.
        // A non-null map is stored as given, without copying.
        this.misaRiaTechnicalConfigurationMap = misaRiaTechnicalConfigurationMap == null
                ? Collections.<String, MisaRiaTechnicalConfiguration>emptyMap()
                : misaRiaTechnicalConfigurationMap;
    }

    public MisaRiaTechnicalConfiguration getMisaRiaTechnicalConfiguration(String technicalName) {
        return misaRiaTechnicalConfigurationMap.get(technicalName);
    }
}
