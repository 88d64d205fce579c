/*
 * Satisfies the transaction contract with empty methods, postInit included, so callers can run
 * begin, commit or rollBack with no transaction and no setup.
 */
package com.misaria.impl.processor.strategy.transaction.impl;

import com.misaria.impl.processor.strategy.transaction.MisaRiaTransactionStrategy;

public class MisaRiaNoTransactionStrategyImpl implements MisaRiaTransactionStrategy {
    @Override
    public void begin() throws Throwable {
        // no operations
    }

    @Override
    public void commit() throws Throwable {
        // no operations
    }

    @Override
    public void rollBack() throws Throwable {
        // no operations
    }

    @Override
    public void postInit() {

    }
}
