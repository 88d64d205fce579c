/*
 * Plain callback with no arguments and no result, whose call declares no checked exception.
 */
package com.misaria.interfaces.function;

public interface MisaRiaCallbackFunction {

    void call();
}
