/*
 * Carries a fixed error code and a message naming the dividend. For example, dividend 7 gives
 * ERROR_CODE with the message "can not divide 7 by zero".
 */
package com.misaria.example.service.exception;

import com.misaria.interfaces.common.exception.base.MisaRiaBaseErrorCodeException;

/**
 * Thrown by ExampleService.divide for a zero divisor; it travels back to the caller serialized.
 */
public class ExampleDivisionByZeroException extends MisaRiaBaseErrorCodeException {

    /**
     * Fixed so that the serialized form keeps the same class version on both ends of the call.
     */
    private static final long serialVersionUID = 1L;

    public static final String ERROR_CODE = "com.misaria.example.service.exception.ExampleDivisionByZeroException.error.001";

    public ExampleDivisionByZeroException(int dividend) {
        super(ERROR_CODE, "can not divide " + dividend + " by zero");
    }
}
