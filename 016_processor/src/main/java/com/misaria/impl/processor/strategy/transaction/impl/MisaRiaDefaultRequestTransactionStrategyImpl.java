/*
 * Forwards begin, commit and rollBack to a transaction manager that postInit fetches from the
 * application container under the current microservice's name. postInit has to run before the
 * other methods, because the field starts as null and each delegate calls straight through it.
 */
package com.misaria.impl.processor.strategy.transaction.impl;

import com.misaria.impl.processor.strategy.transaction.MisaRiaTransactionStrategy;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.container.application.exception.MisaRiaApplicationContainerException;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.manager.transaction.MisaRiaTransactionManager;

public class MisaRiaDefaultRequestTransactionStrategyImpl implements MisaRiaTransactionStrategy {

    /**
     * Stays null until postInit assigns it. Being protected, it can also be reached by subclasses
     * and by classes in the same package.
     */
    protected MisaRiaTransactionManager misaRiaTransactionManager = null;

    @Override
    public void begin() throws Throwable {
        // Any exception from the manager propagates unchanged, since begin declares Throwable.
        misaRiaTransactionManager.begin();
    }

    @Override
    public void commit() throws Throwable {
        misaRiaTransactionManager.commit();
    }

    @Override
    public void rollBack() throws Throwable {
        misaRiaTransactionManager.rollBack();
    }

    @Override
    public void postInit() {
        // The microservice name and the application container both come from the shared system
        // container instance returned by getInstance.
        MisaRiaSystemContainer misaRiaSystemContainer = MisaRiaSystemContainer.getInstance();
        String microserviceName = misaRiaSystemContainer.getMicroserviceName();
        MisaRiaApplicationContainer misaRiaApplicationContainer = misaRiaSystemContainer.getMisaRiaApplicationContainer();
        try {
            // This looks up the "misaRiaTransactionManager" object under this microservice's name.
            // A failed lookup becomes an unchecked IllegalStateException because postInit declares
            // no checked exceptions.
            misaRiaTransactionManager = (MisaRiaTransactionManager)
                    misaRiaApplicationContainer.getObject(microserviceName, "misaRiaTransactionManager");
        } catch (MisaRiaApplicationContainerException e) {
            throw new IllegalStateException("MisaRiaTransactionManager not found in application factory caused by:", e);
        }
    }
}
