package com.misaria.impl.util.thread.logger;

/**
 * Interface describes objects that log errors raised by thread activity.
 */
public interface MisaRiaThreadActivityLogger {

    /**
     * This method is called when an error occurs during thread activity.
     *
     * @param description contains description about action.
     * @param exception   contains exception that has been caused.
     */
    void logError(String description, Throwable exception);

}
