/*
 * Each constant fixes its marker file name in the constructor, and the field is final, so the name
 * cannot change later.
 */
package com.misaria.interfaces.manager.microserviceprocess.microservice.information.type;

/**
 * Kind of a microservice as the process manager sees it, with the name of the configuration file
 * that marks it inside its application directory. UNKNOWN has no file.
 */
public enum MisaRiaMicroserviceType {
    NATIVE("native_configuration.yml"),
    SERVLET("servlet_configuration.yml"),
    UNKNOWN(null);

    private final String configurationFileName;

    MisaRiaMicroserviceType(String configurationFileName) {
        this.configurationFileName = configurationFileName;
    }

    /**
     * Returns null for UNKNOWN, so callers that build a path from it must handle that case first.
     */
    public String getConfigurationFileName() {
        return configurationFileName;
    }
}
