package com.misaria.impl.util.configuration.exception;

/**
 * Class description:
 * Exception that can be thrown during configurating application container
 */
public class MisaRiaConfigurationUtilException extends Exception {

    /**
     * Constructor
     *
     * @param message message that is associated with exception
     */
    public MisaRiaConfigurationUtilException(String message) {

        // Checked, so configuration code must declare or handle it.
        super(message);
    }

    /**
     * Constructor
     *
     * @param message message that is associated with exception
     * @param cause cause that is associated with exception
     */
    public MisaRiaConfigurationUtilException(String message, Throwable cause) {

        // Keeps the underlying failure as cause for getCause and stack traces.
        super(message, cause);
    }
}
