/*
 * Gathers one microservice's settings into a Serializable holder so the whole object can be
 * written to an object stream. Typed section objects sit beside the raw map from the file.
 * servletServer and the main server additions are separate objects that can stay null, and
 * negotiatedContextName is a plain string that has no enforced link to servletServer.
 */
package com.misaria.common.configuration.microservice;

import com.misaria.common.configuration.microservice.additional.MisaRiaMicroserviceAdditionalConfigurationFromMainServer;
import com.misaria.common.configuration.microservice.properties.MisaRiaMicroservicePropertiesConfiguration;
import com.misaria.common.configuration.microservice.server.servlet.MisaRiaServletMicroserviceServerConfiguration;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;

import java.io.Serializable;
import java.util.Map;

/**
 * One microservice's configuration, read from the YAML file in its application directory: its
 * name and type, the file as a map, its properties, its servlet server (SERVLET only), what the
 * main server adds, and the servlet context name agreed at start.
 */
public class MisaRiaMicroserviceConfiguration implements Serializable {

    /**
     * Fixed at 1L, so streams written before a compatible field change still deserialize; changing
     * this value makes existing streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String microserviceName;
    /**
     * Null until set, like every reference field here.
     */
    private MisaRiaCommonMicroserviceType misaRiaCommonMicroserviceType;
    /**
     * Raw Map, untyped; serializing this object also serializes the map, so the map and everything
     * in it must be serializable, or writeObject fails with NotSerializableException.
     */
    private Map microserviceSourceConfigurationMap;
    private MisaRiaMicroservicePropertiesConfiguration misaRiaMicroservicePropertiesConfiguration;
    /**
     * When non-null, this object must be serializable too for the outer object to serialize; when
     * never set it is null, and readers must handle that for types other than servlet.
     */
    private MisaRiaServletMicroserviceServerConfiguration servletServer;
    /**
     * Filled separately from the rest; null until its setter runs.
     */
    private MisaRiaMicroserviceAdditionalConfigurationFromMainServer misaRiaMicroserviceAdditionalConfigurationFromMainServer;
    /**
     * Null until set; nothing here derives it from servletServer or microserviceName.
     */
    private String negotiatedContextName;

    public String getMicroserviceName() {
        return microserviceName;
    }

    public void setMicroserviceName(String microserviceName) {
        this.microserviceName = microserviceName;
    }

    public MisaRiaCommonMicroserviceType getMisaRiaCommonMicroserviceType() {
        return misaRiaCommonMicroserviceType;
    }

    public void setMisaRiaCommonMicroserviceType(MisaRiaCommonMicroserviceType misaRiaCommonMicroserviceType) {
        this.misaRiaCommonMicroserviceType = misaRiaCommonMicroserviceType;
    }

    public Map getMicroserviceSourceConfigurationMap() {
        return microserviceSourceConfigurationMap;
    }

    public void setMicroserviceSourceConfigurationMap(Map microserviceSourceConfigurationMap) {
        this.microserviceSourceConfigurationMap = microserviceSourceConfigurationMap;
    }

    public MisaRiaMicroservicePropertiesConfiguration getMisaRiaMicroservicePropertiesConfiguration() {
        return misaRiaMicroservicePropertiesConfiguration;
    }

    public void setMisaRiaMicroservicePropertiesConfiguration(
            MisaRiaMicroservicePropertiesConfiguration misaRiaMicroservicePropertiesConfiguration) {
        this.misaRiaMicroservicePropertiesConfiguration = misaRiaMicroservicePropertiesConfiguration;
    }

    public MisaRiaServletMicroserviceServerConfiguration getServletServer() {
        return servletServer;
    }

    public void setServletServer(MisaRiaServletMicroserviceServerConfiguration servletServer) {
        this.servletServer = servletServer;
    }

    public MisaRiaMicroserviceAdditionalConfigurationFromMainServer getMisaRiaMicroserviceAdditionalConfigurationFromMainServer() {
        return misaRiaMicroserviceAdditionalConfigurationFromMainServer;
    }

    public void setMisaRiaMicroserviceAdditionalConfigurationFromMainServer(
            MisaRiaMicroserviceAdditionalConfigurationFromMainServer misaRiaMicroserviceAdditionalConfigurationFromMainServer) {
        this.misaRiaMicroserviceAdditionalConfigurationFromMainServer = misaRiaMicroserviceAdditionalConfigurationFromMainServer;
    }

    public String getNegotiatedContextName() {
        return negotiatedContextName;
    }

    public void setNegotiatedContextName(String negotiatedContextName) {
        this.negotiatedContextName = negotiatedContextName;
    }
}
