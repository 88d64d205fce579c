/*
 * Eagerly created singleton holding one notifier reference that one part of the process sets and
 * another reads.
 */
package com.misaria.common.notifier.manager.springboot;

import com.misaria.common.notifier.interfaces.springboot.MisaRiaSpringBootNotifier;

/**
 * Process-wide holder of the Spring Boot notifier: the Spring Boot application of a servlet
 * microservice sets it, the servlet server reads its statistics (null while none is set).
 */
public final class MisaRiaSpringBootNotifierManager {

    /**
     * Built when the class loads, so getInstance always returns this same object.
     */
    private static final MisaRiaSpringBootNotifierManager INSTANCE = new MisaRiaSpringBootNotifierManager();

    /**
     * Volatile so a notifier set in one thread is seen by readers in others; a later set replaces
     * it and null clears it.
     */
    private volatile MisaRiaSpringBootNotifier misaRiaSpringBootNotifier;

    /**
     * Private, so getInstance is the only way to obtain the holder.
     */
    private MisaRiaSpringBootNotifierManager() {
    }

    public static MisaRiaSpringBootNotifierManager getInstance() {
        return INSTANCE;
    }

    public MisaRiaSpringBootNotifier getMisaRiaSpringBootNotifier() {
        return misaRiaSpringBootNotifier;
    }

    public void setMisaRiaSpringBootNotifier(MisaRiaSpringBootNotifier misaRiaSpringBootNotifier) {
        this.misaRiaSpringBootNotifier = misaRiaSpringBootNotifier;
    }
}
