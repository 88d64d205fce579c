/*
 * Mutable holder that pairs one main server name with an array of per-zone main-server
 * configurations, read and written through plain getters and setters with no checks or defaults,
 * so either value stays null until set.
 */
package com.misaria.impl.balancer.structures.property;

import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;

import java.util.Arrays;

public class MisaRiaLoadBalancerProperties {
    private String mainServerName;
    private MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations;

    public String getMainServerName() {
        return mainServerName;
    }

    public void setMainServerName(String mainServerName) {
        this.mainServerName = mainServerName;
    }

    public MisaRiaMainServerInZoneConfiguration[] getMisaRiaMainServerInZoneConfigurations() {
        return misaRiaMainServerInZoneConfigurations;
    }

    /**
     * The caller's array reference is stored as is, so later changes to that array show through
     * the getter.
     */
    public void setMisaRiaMainServerInZoneConfigurations(MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations) {
        this.misaRiaMainServerInZoneConfigurations = misaRiaMainServerInZoneConfigurations;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each element's own toString, or "null" when the array is unset,
        // instead of an identity hash.
        return "MisaRiaLoadBalancerProperties{" +
                "mainServerName='" + mainServerName + '\'' +
                ", misaRiaMainServerInZoneConfigurations=" + Arrays.toString(misaRiaMainServerInZoneConfigurations) +
                '}';
    }
}
