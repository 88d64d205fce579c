/*
 * Holds the load balancer's four numeric settings and the nested external connections object. The
 * ints read 0 when the section leaves them out, while the nested object is created together with
 * this one, so its getter returns usable defaults before any setter runs. Calling the setter
 * discards that default object, and passing null makes the getter return null from then on.
 */
package com.misaria.common.configuration.main.microservicesloadbalancersettings;

import com.misaria.common.configuration.main.microservicesloadbalancersettings.externalconnections.MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration;

/**
 * MICROSERVICES_LOAD_BALANCER_SETTINGS section of main.yml: the process manager's load balancer
 * (repeats, check periods) and its connections to the other main servers of the zone. Without an
 * EXTERNAL_CONNECTIONS section those connections keep their defaults.
 */
public class MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration {

    /**
     * Primitive int: a missing value reads 0, which callers cannot tell apart from an explicit 0.
     */
    private int singleRequestRepeatsAmount;
    private int howOftenCheckingMicroservicesInMillis;
    /**
     * No unit is encoded in this name, unlike the two millisecond fields beside it.
     */
    private int externalHealthCheckPeriod;
    private int externalNodePeersStartCheckDelayInMillis;
    /**
     * Eager instance, so a connection timeout of 1000 ms and a read timeout of 30000 ms hold even
     * when the section is absent.
     */
    private MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration =
            new MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration();

    public int getSingleRequestRepeatsAmount() {
        return singleRequestRepeatsAmount;
    }

    public void setSingleRequestRepeatsAmount(int singleRequestRepeatsAmount) {
        this.singleRequestRepeatsAmount = singleRequestRepeatsAmount;
    }

    public int getHowOftenCheckingMicroservicesInMillis() {
        return howOftenCheckingMicroservicesInMillis;
    }

    public void setHowOftenCheckingMicroservicesInMillis(int howOftenCheckingMicroservicesInMillis) {
        this.howOftenCheckingMicroservicesInMillis = howOftenCheckingMicroservicesInMillis;
    }

    public int getExternalHealthCheckPeriod() {
        return externalHealthCheckPeriod;
    }

    public void setExternalHealthCheckPeriod(int externalHealthCheckPeriod) {
        this.externalHealthCheckPeriod = externalHealthCheckPeriod;
    }

    public int getExternalNodePeersStartCheckDelayInMillis() {
        return externalNodePeersStartCheckDelayInMillis;
    }

    public void setExternalNodePeersStartCheckDelayInMillis(int externalNodePeersStartCheckDelayInMillis) {
        this.externalNodePeersStartCheckDelayInMillis = externalNodePeersStartCheckDelayInMillis;
    }

    public MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration getMisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration() {
        return misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration;
    }

    public void setMisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration(
            MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration) {
        this.misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration = misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration;
    }
}
