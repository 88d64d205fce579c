/*
 * Checked exception raised by MisaRiaNetUtil when opening a socket or resolving the local LAN
 * address fails.
 */
package com.misaria.impl.util.net.exception;

public class MisaRiaNetUtilException extends Exception {

    public MisaRiaNetUtilException(String message) {
        super(message);
    }

    public MisaRiaNetUtilException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
