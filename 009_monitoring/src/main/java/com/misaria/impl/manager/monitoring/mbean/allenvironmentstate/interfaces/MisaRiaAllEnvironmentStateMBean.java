/*
 * Declares the read-only JMX view of the monitoring snapshot that the bean implementation serves.
 */
package com.misaria.impl.manager.monitoring.mbean.allenvironmentstate.interfaces;

import java.util.Map;

/**
 * JMX management interface of the monitoring snapshot, registered as
 * com.misaria.jmx:type=allEnvironmentState. Its one read-only attribute, AllEnvironmentState, is
 * the latest snapshot with every value turned into a string (nested maps and lists kept).
 */
public interface MisaRiaAllEnvironmentStateMBean {

    /**
     * A raw Map, so any key and value types pass through the interface unchecked.
     */
    Map getAllEnvironmentState();
}
