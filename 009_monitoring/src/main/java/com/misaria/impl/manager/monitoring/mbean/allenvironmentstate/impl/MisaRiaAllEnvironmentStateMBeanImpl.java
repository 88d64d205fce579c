/*
 * Exposes the monitoring snapshot as a JMX bean whose one attribute is fetched through a callback
 * held since construction, so the bean itself keeps no copy of the data.
 */
package com.misaria.impl.manager.monitoring.mbean.allenvironmentstate.impl;

import com.misaria.impl.manager.monitoring.mbean.allenvironmentstate.interfaces.MisaRiaAllEnvironmentStateMBean;
import com.misaria.interfaces.function.MisaRiaCallbackWithArgsAndResultFunction;

import java.util.Map;

/**
 * Reads the snapshot through the callback on every JMX read, so clients always see the latest
 * refresh. A failing callback is reported as an IllegalStateException that carries only the
 * cause's text, since a remote JMX client may not have the cause's class.
 */
public class MisaRiaAllEnvironmentStateMBeanImpl implements MisaRiaAllEnvironmentStateMBean {

    /**
     * Given once at construction and never replaced; it is the only source of the attribute's
     * value.
     */
    private final MisaRiaCallbackWithArgsAndResultFunction allEnvironmentStateCallbackFunction;

    public MisaRiaAllEnvironmentStateMBeanImpl(MisaRiaCallbackWithArgsAndResultFunction allEnvironmentStateCallbackFunction) {
        this.allEnvironmentStateCallbackFunction = allEnvironmentStateCallbackFunction;
    }

    @Override
    public Map getAllEnvironmentState() {
        try {
            // The callback is called with no arguments and its result is returned as it is, so a
            // null result reaches the JMX client as a null attribute.
            return this.allEnvironmentStateCallbackFunction.call();
        } catch(Throwable th) {
            // The text comes from the cause's toString, for example "java.io.IOException: disk
            // full", and the cause object itself is not attached.
            throw new IllegalStateException("an error occurred during getting all environment state caused by: " + th);
        }
    }
}
