package com.misaria.impl.proxy.handler.proxy.exception;

/**
 * This exception is thrown on wrong invocation handler mapping configuration, or
 * when can not find any invocation handler for invoked proxy method
 */
public class MisaRiaInvocationHandlerProxyException extends RuntimeException {
    /**
     * Unchecked, so it can leave the constructor and invoke without being declared by proxied
     * interfaces.
     */
    public MisaRiaInvocationHandlerProxyException(String s) {
        super(s);
    }

    public MisaRiaInvocationHandlerProxyException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
