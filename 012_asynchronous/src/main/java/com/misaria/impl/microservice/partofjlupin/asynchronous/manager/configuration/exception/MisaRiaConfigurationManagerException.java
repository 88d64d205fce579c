/*
 * Checked exception for failures while building channel configuration, carrying a message and,
 * optionally, the underlying cause.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.exception;

public class MisaRiaConfigurationManagerException extends Exception {

    public MisaRiaConfigurationManagerException(String message){
        super(message);
    }

    public MisaRiaConfigurationManagerException(String message, Throwable cause){
        super(message,cause);
    }

}
