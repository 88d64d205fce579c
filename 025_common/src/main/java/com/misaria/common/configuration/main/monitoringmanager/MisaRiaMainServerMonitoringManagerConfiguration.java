/*
 * Two values read together: a refresh interval in milliseconds and a JMX switch; both are
 * primitive, so unset values read as 0 and false.
 */
package com.misaria.common.configuration.main.monitoringmanager;

/**
 * MONITORING_MANAGER section of main.yml: how often the environment state is refreshed and
 * whether it is published as a JMX bean.
 */
public class MisaRiaMainServerMonitoringManagerConfiguration {

    private int howOftenRefreshAllEnvironmentStateInMillis;
    private boolean jmxEnable;

    public int getHowOftenRefreshAllEnvironmentStateInMillis() {
        return howOftenRefreshAllEnvironmentStateInMillis;
    }

    public void setHowOftenRefreshAllEnvironmentStateInMillis(int howOftenRefreshAllEnvironmentStateInMillis) {
        this.howOftenRefreshAllEnvironmentStateInMillis = howOftenRefreshAllEnvironmentStateInMillis;
    }

    /**
     * Introspection names this property JMXEnable rather than jmxEnable, since the two letters
     * after "is" are capitals.
     */
    public boolean isJMXEnable() {
        return jmxEnable;
    }

    public void setJMXEnable(boolean jmxEnable) {
        this.jmxEnable = jmxEnable;
    }
}
