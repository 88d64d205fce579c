/*
 * Declares the transaction hooks a processor calls: begin, commit, rollBack and postInit setup.
 */
package com.misaria.impl.processor.strategy.transaction;

public interface MisaRiaTransactionStrategy {

    void begin() throws Throwable;

    void commit() throws Throwable;

    void rollBack() throws Throwable;

    void postInit();
}
