package com.misaria.interfaces.producer.microservice.interfaces;

/**
 * Produces, inside a microservice, proxies of another microservice's service interfaces.
 */
public interface MisaRiaMicroserviceInterfaceProducer {

    <T> T produceObject(Class interfaceClass);

    <T> T produceObject(Class interfaceClass, String serviceName);
}
