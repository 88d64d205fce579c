package com.misaria.interfaces.function;

/**
 * A callback that takes no arguments and returns a result of the type the caller expects.
 */
public interface MisaRiaCallbackWithResultFunction {

    <T> T call() throws Throwable;
}
