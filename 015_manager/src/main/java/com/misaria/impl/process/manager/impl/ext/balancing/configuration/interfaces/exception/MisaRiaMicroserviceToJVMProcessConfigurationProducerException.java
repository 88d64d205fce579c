package com.misaria.impl.process.manager.impl.ext.balancing.configuration.interfaces.exception;

/**
 * Checked exception thrown when a producer cannot build a MisaRiaJVMProcessConfiguration.
 */
public class MisaRiaMicroserviceToJVMProcessConfigurationProducerException extends Exception {
    public MisaRiaMicroserviceToJVMProcessConfigurationProducerException(String message) {
        super(message);
    }

    public MisaRiaMicroserviceToJVMProcessConfigurationProducerException(String message, Throwable t) {
        super(message, t);
    }
}
