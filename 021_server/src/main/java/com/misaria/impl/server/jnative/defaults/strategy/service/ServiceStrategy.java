package com.misaria.impl.server.jnative.defaults.strategy.service;

import java.util.concurrent.Callable;

/**
 * Service strategy
 */
public interface ServiceStrategy extends Callable {

    /**
     * stopping current strategy
     */
    void stop();

    /**
     * amount of active threads in service strategy
     *
     * @return amount of active threads in service strategy
     */
    int getActiveThreads();

    /**
     * amount of max available threads in service strategy
     *
     * @return amount of max available threads in service strategy
     */
    int getMaxAvailableThreads();

}
