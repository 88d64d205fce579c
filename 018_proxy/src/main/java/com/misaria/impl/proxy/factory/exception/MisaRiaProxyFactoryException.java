/*
 * Checked exception that MisaRiaProxyFactory throws for a null configuration, a null interface
 * class name or a class name that cannot be loaded.
 */
package com.misaria.impl.proxy.factory.exception;

/**
 * Exception occurred on {@link com.misaria.impl.proxy.factory.MisaRiaProxyFactory}
 */
public class MisaRiaProxyFactoryException extends Exception {

    private static final long serialVersionUID = 377703601729362407L;

    public MisaRiaProxyFactoryException(String s) {
        super(s);
    }

    public MisaRiaProxyFactoryException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
