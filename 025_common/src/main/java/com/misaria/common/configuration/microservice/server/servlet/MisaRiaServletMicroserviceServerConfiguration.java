/*
 * Serializable bean for a servlet microservice's server settings, holding two HTTP ports and a
 * temp path. The setters store values with no checks, so a port of 0 or a null path reaches the
 * reader unchanged for it to interpret.
 */
package com.misaria.common.configuration.microservice.server.servlet;

import java.io.Serializable;

/**
 * The SERVLET_SERVER section of a servlet microservice's configuration. A port of 0 means the
 * process manager picks a free one; a null temp path means the microservice's start temp directory.
 */
public class MisaRiaServletMicroserviceServerConfiguration implements Serializable {

    /**
     * Fixed serialVersionUID; if the field set changes without changing it, a stream written with
     * the old fields reads into the new ones with defaults.
     */
    private static final long serialVersionUID = 1L;

    private int httpPrimaryPort;
    private int httpSecondaryPort;
    private String tempPath;

    public int getHttpPrimaryPort() {
        return httpPrimaryPort;
    }

    public void setHttpPrimaryPort(int httpPrimaryPort) {
        this.httpPrimaryPort = httpPrimaryPort;
    }

    public int getHttpSecondaryPort() {
        return httpSecondaryPort;
    }

    public void setHttpSecondaryPort(int httpSecondaryPort) {
        this.httpSecondaryPort = httpSecondaryPort;
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }
}
