package com.misaria.impl.proxy.factory;

import com.misaria.impl.proxy.factory.exception.MisaRiaProxyFactoryException;
import com.misaria.impl.proxy.helper.MisaRiaProxyConfiguration;

import java.lang.reflect.Proxy;

/**
 * Simple factory to create new proxy objects. Created proxy object are based on JDK java proxy.
 */
public class MisaRiaProxyFactory {

    /**
     * Create new wrapper of given interface, object from this wrapper is just proxy object. Wrapper is based on
     * java proxy InvocationHandler.
     *
     * @param misaRiaProxyConfiguration information how to create proxy
     * @return created proxy base on given configuration
     * @throws MisaRiaProxyFactoryException when wrong configuration given
     */
    public <T> T createProxy(MisaRiaProxyConfiguration misaRiaProxyConfiguration)
            throws MisaRiaProxyFactoryException {
        // Resolving the interface first also rejects a null configuration before its handler is
        // read below.
        Class<T> interfaceToProxy = getInterfaceProxyBaseOnConfiguration(misaRiaProxyConfiguration);
        // The interface's own loader is used so the proxy class can see it; Proxy rejects a
        // non-interface name or a null handler with an unchecked exception, not
        // MisaRiaProxyFactoryException.
        Object proxy = Proxy.newProxyInstance(interfaceToProxy.getClassLoader(),
                new Class[]{interfaceToProxy},
                misaRiaProxyConfiguration.getInvocationHandler());

        // Cannot fail, since the proxy implements exactly this one interface.
        T proxyInt = interfaceToProxy.cast(proxy);

        return proxyInt;
    }

    /**
     * Read and/or load class base on wrapper configuration
     *
     * @param misaRiaProxyConfiguration information how to create proxy
     * @return class created from given wrapper configuration
     * @throws MisaRiaProxyFactoryException when wrong configuration given
     */
    private Class getInterfaceProxyBaseOnConfiguration(MisaRiaProxyConfiguration misaRiaProxyConfiguration)
            throws MisaRiaProxyFactoryException {

        if (misaRiaProxyConfiguration == null) {
            throw new MisaRiaProxyFactoryException("MisaRiaProxyConfiguration in MisaRiaProxyFactory is null, " +
                    "can not read wrapper from it");
        }
        if (misaRiaProxyConfiguration.getInterfaceToProxyClassName() != null) {
            try {
                // Loads through this factory's class loader and initializes the class; the name
                // must be fully qualified, e.g. java.lang.Runnable.
                Class interfaceToProxy = Class.forName(
                        misaRiaProxyConfiguration.getInterfaceToProxyClassName());
                return interfaceToProxy;
            } catch (ClassNotFoundException e) {
                throw new MisaRiaProxyFactoryException(
                        "wrong configurator of MisaRiaProxyConfiguration: failed to find class:" +
                                misaRiaProxyConfiguration.getInterfaceToProxyClassName(), e);
            }
        } else {
            throw new MisaRiaProxyFactoryException("wrong configurator of MisaRiaProxyConfiguration - " +
                    "argument:interfaceToProxyClassName is null");
        }
    }
}
