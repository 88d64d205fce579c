package com.misaria.interfaces.function;

/**
 * A callback that takes arguments and returns a result of the type the caller expects.
 */
public interface MisaRiaCallbackWithArgsAndResultFunction {

    <T> T call(Object... args) throws Throwable;
}
