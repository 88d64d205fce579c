/*
 * Checked exception carrying a message and an optional cause, for failures in the client channel
 * utility.
 */
package com.misaria.impl.client.util.channel.exception;

public class MisaRiaClientChannelUtilException extends Exception {

    public MisaRiaClientChannelUtilException(String message) {
        super(message);
    }

    public MisaRiaClientChannelUtilException(String message, Throwable cause) {
        super(message, cause);
    }

}
