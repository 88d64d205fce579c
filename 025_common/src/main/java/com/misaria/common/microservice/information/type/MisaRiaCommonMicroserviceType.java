/*
 * Two microservice kinds, each carrying the fixed file name that identifies it, returned by
 * getConfigurationFileName.
 */
package com.misaria.common.microservice.information.type;

/**
 * Kind of a microservice as clients see it, with the name of the configuration file that marks it
 * inside its application directory (the same names as the process manager's type).
 */
public enum MisaRiaCommonMicroserviceType {
    NATIVE("native_configuration.yml"),
    SERVLET("servlet_configuration.yml");

    /**
     * Final and set only by the constructor, so each constant's file name never changes while the
     * program runs.
     */
    private final String configurationFileName;

    MisaRiaCommonMicroserviceType(String configurationFileName) {
        this.configurationFileName = configurationFileName;
    }

    public String getConfigurationFileName() {
        return configurationFileName;
    }
}
