/*
 * Creates a JDK dynamic proxy for a service interface whose method calls are handled by a
 * MisaRiaRemoteServiceInvocationHandlerImpl bound to this producer's microservice name, delegator
 * and variables producer plus the given service name.
 */
package com.misaria.impl.client.proxy.remote.producer.ext;

import com.misaria.impl.client.proxy.remote.handler.MisaRiaRemoteServiceInvocationHandlerImpl;
import com.misaria.impl.client.proxy.remote.interfaces.factory.MisaRiaInputParameterVariablesProducer;
import com.misaria.impl.client.proxy.remote.producer.MisaRiaBaseAbstractRemoteProxyObjectProducer;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.logger.MisaRiaLogger;

import java.lang.reflect.Proxy;

@Deprecated
public class MisaRiaRemoteProxyObjectProducerImpl extends MisaRiaBaseAbstractRemoteProxyObjectProducer {

    @Deprecated
    public MisaRiaRemoteProxyObjectProducerImpl(String microserviceName, MisaRiaDelegator misaRiaDelegator,
        MisaRiaLogger misaRiaLogger) {
        super(microserviceName, misaRiaDelegator);
    }

    @Deprecated
    public MisaRiaRemoteProxyObjectProducerImpl(String microserviceName, MisaRiaDelegator misaRiaDelegator,
        MisaRiaLogger misaRiaLogger,
        MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {
        super(microserviceName, misaRiaDelegator, misaRiaInputParameterVariablesProducer);
    }

    @Override
    public <T> T produceObject(Class interfaceClass, String serviceName) {

        // Each call builds a new handler and proxy; Proxy.newProxyInstance rejects a class that is
        // not an interface with IllegalArgumentException, and the proxy is defined in the
        // interface's own class loader.
        Object proxy = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class[] { interfaceClass },
                new MisaRiaRemoteServiceInvocationHandlerImpl(microserviceName, serviceName, misaRiaDelegator,
                        misaRiaInputParameterVariablesProducer));
        // Class.cast checks the proxy against the interface, but the conversion to T is unchecked,
        // so assigning the result to an unrelated type fails later with ClassCastException.
        T proxyInt = (T) interfaceClass.cast(proxy);
        return proxyInt;
    }

}
