/*
 * Builds JDK dynamic proxies for service interfaces that route each call through a
 * MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl, inheriting the service-name
 * derivation and the stored microservice name, delegator and variables producer from the base
 * producer. Constructors that take no variables producer leave it null until the setter is used.
 */
package com.misaria.impl.client.proxy.remote.producer.ext;

import com.misaria.impl.client.proxy.remote.handler.MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl;
import com.misaria.impl.client.proxy.remote.interfaces.factory.MisaRiaInputParameterVariablesProducer;
import com.misaria.impl.client.proxy.remote.producer.MisaRiaBaseAbstractRemoteProxyObjectProducer;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.lang.reflect.Proxy;

/**
 * Same as MisaRiaRemoteProxyObjectProducerImpl except that proxies are backed by
 * MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl.
 */
public class MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl
        extends MisaRiaBaseAbstractRemoteProxyObjectProducer {

    @Deprecated
    public MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(String microserviceName,
            MisaRiaDelegator misaRiaDelegator,
            MisaRiaLogger misaRiaLogger) {
        super(microserviceName, misaRiaDelegator);
    }

    @Deprecated
    public MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(String microserviceName,
            MisaRiaDelegator misaRiaDelegator,
            MisaRiaLogger misaRiaLogger,
            MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {
        super(microserviceName, misaRiaDelegator, misaRiaInputParameterVariablesProducer);
    }

    /**
     * These two constructors take the same values as the deprecated pair above but without the
     * logger parameter.
     */
    public MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(String microserviceName,
            MisaRiaDelegator misaRiaDelegator,
            MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {
        super(microserviceName, misaRiaDelegator, misaRiaInputParameterVariablesProducer);
    }

    public MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(String microserviceName,
            MisaRiaDelegator misaRiaDelegator) {
        super(microserviceName, misaRiaDelegator);
    }

    @Override
    public <T> T produceObject(Class interfaceClass, String serviceName) {

        // A fresh handler is built per call, capturing the variables producer held at this moment;
        // the proxy uses the interface's class loader, and a non-interface class makes
        // Proxy.newProxyInstance throw IllegalArgumentException.
        Object proxy = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[] { interfaceClass },
                new MisaRiaRemoteSupportsExceptionServiceInvocationHandlerImpl(microserviceName, serviceName,
                        misaRiaDelegator,
                        misaRiaInputParameterVariablesProducer));
        // The cast is checked against the interface only; the conversion to the caller's T is
        // unchecked.
        T proxyInt = (T) interfaceClass.cast(proxy);
        return proxyInt;
    }
}
