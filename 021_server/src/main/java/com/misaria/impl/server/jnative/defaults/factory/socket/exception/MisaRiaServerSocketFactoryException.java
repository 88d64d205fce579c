/*
 * Checked exception that socket factories throw when a server socket cannot be produced,
 * optionally carrying the underlying cause.
 */
package com.misaria.impl.server.jnative.defaults.factory.socket.exception;

public class MisaRiaServerSocketFactoryException extends Exception {
    public MisaRiaServerSocketFactoryException(String message) {
        super(message);
    }

    public MisaRiaServerSocketFactoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
