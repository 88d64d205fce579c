package com.misaria.impl.proxy.helper;

import java.lang.reflect.InvocationHandler;

/**
 * Configuration class to create java proxy using method {@link com.misaria.impl.proxy.factory.MisaRiaProxyFactory#createProxy}
 */
public class MisaRiaProxyConfiguration {

    private String interfaceToProxyClassName;
    private InvocationHandler invocationHandler;

    /**
     * Creates empty configuration class object.
     */
    public MisaRiaProxyConfiguration() {

    }

    /**
     *
     * Creates configuration class to create java proxy (using method {@link com.misaria.impl.proxy.factory.MisaRiaProxyFactory#createProxy})
     * based on given parameters
     *
     * @param interfaceToProxyClassName name of interface used to create java proxy
     * @param invocationHandler java.lang.reflect invocationHandler used to create java proxy
     */
    public MisaRiaProxyConfiguration(String interfaceToProxyClassName, InvocationHandler invocationHandler) {
        // Nothing is checked here. createProxy rejects a null name, and Proxy rejects a null
        // handler.
        this.interfaceToProxyClassName = interfaceToProxyClassName;
        this.invocationHandler = invocationHandler;
    }

    /**
     *
     * @return name of interface used to create java proxy
     */
    public String getInterfaceToProxyClassName() {
        return interfaceToProxyClassName;
    }

    /**
     *
     * @param interfaceToProxyClassName name of interface used to create java proxy
     */
    public void setInterfaceToProxyClassName(String interfaceToProxyClassName) {
        // Must name an interface in fully qualified form, loadable by Class.forName from
        // MisaRiaProxyFactory's loader.
        this.interfaceToProxyClassName = interfaceToProxyClassName;
    }

    /**
     *
     * @return java.lang.reflect invocationHandler used to create java proxy
     */
    public InvocationHandler getInvocationHandler() {
        return invocationHandler;
    }

    /**
     *
     * @param invocationHandler java.lang.reflect invocationHandler used to create java proxy
     */
    public void setInvocationHandler(InvocationHandler invocationHandler) {
        // Read each time createProxy runs, so a change affects only proxies created afterwards.
        this.invocationHandler = invocationHandler;
    }
}
