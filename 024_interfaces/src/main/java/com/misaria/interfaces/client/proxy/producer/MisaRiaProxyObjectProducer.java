package com.misaria.interfaces.client.proxy.producer;

/**
 * Produces a proxy of a service interface whose calls go to a remote service bean. Without a
 * service name the bean name is the interface's simple name with a lowercase first letter.
 */
public interface MisaRiaProxyObjectProducer {

    <T> T produceObject(Class interfaceClass);

    <T> T produceObject(Class interfaceClass, String serviceName);
}
