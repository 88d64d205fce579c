/*
 * Its call declares Exception, which is narrower than the Throwable declared by the
 * result-returning callbacks.
 */
package com.misaria.interfaces.function;

/**
 * A callback that takes arguments and returns nothing.
 */
public interface MisaRiaCallbackWithArgsFunction {

    void call(Object... args) throws Exception;
}
