/*
 * Implements the example service with plain arithmetic and string building.
 */
package com.misaria.example.service.impl;

import com.misaria.example.service.ExampleService;
import com.misaria.example.service.exception.ExampleDivisionByZeroException;

import org.springframework.stereotype.Service;

/**
 * The example service bean.
 */
@Service(value = "exampleService")
public class ExampleServiceImpl implements ExampleService {

    @Override
    public int add(int a, int b) {
        // int overflow wraps, so Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE.
        return a + b;
    }

    @Override
    public String echo(String text) {
        return text;
    }

    @Override
    public String hello(String name) {
        return "Hello, " + name + "!";
    }

    @Override
    public int divide(int dividend, int divisor) throws ExampleDivisionByZeroException {
        // The divisor is checked before dividing, so zero gives the service exception instead of
        // ArithmeticException.
        if (divisor == 0) {
            throw new ExampleDivisionByZeroException(dividend);
        }
        // Integer division truncates toward zero: 7 / 2 is 3 and -7 / 2 is -3.
        return dividend / divisor;
    }
}
