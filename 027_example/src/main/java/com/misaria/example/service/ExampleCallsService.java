package com.misaria.example.service;

/**
 * Calls made from inside the example microservice, bean "exampleCallsService": to another
 * microservice through the main server, and to beans of its own microservice through the inner
 * service processor.
 */
public interface ExampleCallsService {

    /**
     * Opens a stream of the queue microservice's channel "sample", puts the text in it, reads it
     * back and closes the stream; the text comes back only if each call reached the other JVM.
     */
    String echoThroughChannel(String text) throws Exception;

    /**
     * exampleService.hello(name), called through the inner service processor.
     */
    String helloInside(String name) throws Exception;

    /**
     * The same greeting, made by the DTO form of this method, which the inner service invoker
     * finds from the current call's service and method names.
     */
    String helloThroughInvoker(String name) throws Exception;
}
