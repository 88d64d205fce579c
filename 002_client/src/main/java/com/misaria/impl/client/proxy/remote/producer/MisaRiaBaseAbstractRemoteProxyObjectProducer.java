/*
 * Base for producers that turn a service interface into a remote-calling proxy: it holds the
 * target microservice name, the delegator and an optional variables producer, and subclasses
 * supply produceObject(Class, String). The one-argument produceObject derives a service name from
 * the interface and forwards it to that subclass method, while the two deprecated overloads only
 * throw UnsupportedOperationException.
 */
package com.misaria.impl.client.proxy.remote.producer;

import com.misaria.impl.client.proxy.remote.interfaces.factory.MisaRiaInputParameterVariablesProducer;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.client.proxy.producer.MisaRiaProxyObjectProducer;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;

public abstract class MisaRiaBaseAbstractRemoteProxyObjectProducer implements MisaRiaProxyObjectProducer {

    protected String microserviceName;

    protected MisaRiaDelegator misaRiaDelegator;

    protected MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer;

    /**
     * Leaves the variables producer null; it can be set later through the setter, before any proxy
     * is produced.
     */
    protected MisaRiaBaseAbstractRemoteProxyObjectProducer(String microserviceName, MisaRiaDelegator misaRiaDelegator) {
        this(microserviceName, misaRiaDelegator, null);
    }

    protected MisaRiaBaseAbstractRemoteProxyObjectProducer(String microserviceName, MisaRiaDelegator misaRiaDelegator,
        MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {
        this.microserviceName = microserviceName;
        this.misaRiaDelegator = misaRiaDelegator;
        this.misaRiaInputParameterVariablesProducer = misaRiaInputParameterVariablesProducer;
    }

    @Deprecated
    public <T> T produceObject() {
        throw new UnsupportedOperationException("this method is not implemented starting from Seleucia version");
    }

    @Deprecated
    public <T> T produceObject(Class interfaceClass, MisaRiaInputParameter misaRiaInputParameter) {
        throw new UnsupportedOperationException("this method is not implemented starting from Seleucia version");
    }

    @Override
    public <T> T produceObject(Class interfaceClass) {
        @SuppressWarnings("rawtypes")
        String className = interfaceClass.getSimpleName();
        // Lower-cases only the first character of the simple name, so OrderService becomes
        // orderService and URLService becomes uRLService; an empty simple name would throw
        // ArrayIndexOutOfBoundsException here.
        char[] c = className.toCharArray();
        c[0] = Character.toLowerCase(c[0]);
        className = new String(c);
        return produceObject(interfaceClass, className);
    }

    public MisaRiaInputParameterVariablesProducer getMisaRiaInputParameterVariablesProducer() {
        return misaRiaInputParameterVariablesProducer;
    }

    /**
     * Affects only proxies produced afterwards, because the subclasses pass the current value into
     * each new invocation handler when the proxy is built.
     */
    public void setMisaRiaInputParameterVariablesProducer(
        MisaRiaInputParameterVariablesProducer misaRiaInputParameterVariablesProducer) {
        this.misaRiaInputParameterVariablesProducer = misaRiaInputParameterVariablesProducer;
    }

}
