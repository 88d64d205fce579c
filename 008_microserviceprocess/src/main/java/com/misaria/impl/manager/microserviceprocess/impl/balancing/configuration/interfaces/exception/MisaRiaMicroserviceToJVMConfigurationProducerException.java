/*
 * Checked exception for configuration producers, offering a message-only constructor and a
 * message-with-cause constructor so an underlying failure can be wrapped and kept as the cause.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.interfaces.exception;

public class MisaRiaMicroserviceToJVMConfigurationProducerException extends Exception {

    public MisaRiaMicroserviceToJVMConfigurationProducerException(String message) {
        super(message);
    }

    public MisaRiaMicroserviceToJVMConfigurationProducerException(String message, Throwable cause) {
        super(message, cause);
    }
}
