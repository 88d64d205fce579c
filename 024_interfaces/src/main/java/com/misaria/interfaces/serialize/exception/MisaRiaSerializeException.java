/*
 * Checked exception that the serializer's methods throw when turning objects into bytes or back
 * fails, with an optional cause.
 */
package com.misaria.interfaces.serialize.exception;

public class MisaRiaSerializeException extends Exception {

    public MisaRiaSerializeException(String message) {
        super(message);
    }

    public MisaRiaSerializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
