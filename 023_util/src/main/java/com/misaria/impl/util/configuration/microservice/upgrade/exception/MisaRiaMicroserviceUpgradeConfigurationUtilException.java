/*
 * Checked exception, so upgrade callers must catch or declare it; the two-argument constructor
 * keeps the underlying failure as its cause for the stack trace.
 */
package com.misaria.impl.util.configuration.microservice.upgrade.exception;

/**
 * Thrown when a microservice configuration file cannot be checked or upgraded.
 */
public class MisaRiaMicroserviceUpgradeConfigurationUtilException extends Exception {

    public MisaRiaMicroserviceUpgradeConfigurationUtilException(String message) {
        super(message);
    }

    public MisaRiaMicroserviceUpgradeConfigurationUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
