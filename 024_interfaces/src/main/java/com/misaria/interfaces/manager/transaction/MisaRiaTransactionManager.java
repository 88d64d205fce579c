/*
 * Call begin before the work, then commit or rollBack. All three may throw any Throwable, so
 * callers must handle Errors as well.
 */
package com.misaria.interfaces.manager.transaction;

/**
 * A microservice's transaction around a request, registered as the bean "misaRiaTransactionManager".
 */
public interface MisaRiaTransactionManager {

    void begin() throws Throwable;

    void commit() throws Throwable;

    void rollBack() throws Throwable;
}
