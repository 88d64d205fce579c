/*
 * Declares the four operations that callers of bean "exampleService" reach. Only divide declares a
 * checked exception, which callers must handle.
 */
package com.misaria.example.service;

import com.misaria.example.service.exception.ExampleDivisionByZeroException;

/**
 * The example microservice's service, called remotely as bean "exampleService" of microservice
 * "example".
 */
public interface ExampleService {

    int add(int a, int b);

    String echo(String text);

    String hello(String name);

    /**
     * Integer division; a zero divisor gives the service's own checked exception.
     */
    int divide(int dividend, int divisor) throws ExampleDivisionByZeroException;
}
