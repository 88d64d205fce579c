/*
 * Groups what a main server reads at start into one mutable holder: identity strings, the array of
 * peer servers, one object per section, and the raw parsed map beside them. Values enter only
 * through the setters and leave through the getters; nothing here validates, copies or derives
 * anything, so every field stays null until its setter runs. Unlike the microservice
 * configuration, the class is not Serializable, so it cannot travel as it is inside the serialized
 * transmission objects.
 */
package com.misaria.common.configuration.main;

import com.misaria.common.configuration.main.entrypointssecureinfo.MisaRiaMainServerEntryPointsSecureInfo;
import com.misaria.common.configuration.main.initializinglogger.MisaRiaMainServerInitializingLoggerConfiguration;
import com.misaria.common.configuration.main.microservicesloadbalancersettings.MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration;
import com.misaria.common.configuration.main.monitoringmanager.MisaRiaMainServerMonitoringManagerConfiguration;
import com.misaria.common.configuration.main.processmanager.MisaRiaMainServerProcessManagerConfiguration;
import com.misaria.common.configuration.main.properties.MisaRiaMainServerPropertiesConfiguration;
import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;

import java.util.Map;

/**
 * The main server configuration read from main.yml: zone, name and location of this main server,
 * the other main servers of the zone, one object per section, and the parsed file itself.
 */
public class MisaRiaMainServerConfiguration {

    /**
     * Raw map of the whole parsed file, kept beside the typed section objects; this class does not
     * keep the two in step, so changing one does not change the other.
     */
    private Map sourceConfigurationMap;
    /**
     * Zone, server name and location are plain strings, null until set, with no format or
     * emptiness check.
     */
    private String zoneName;
    private String mainServerName;
    private String location;
    /**
     * Held by reference: the getter returns the very array the setter received, so changing an
     * element through either side changes this configuration too; null means never set and must be
     * told apart from an empty array.
     */
    private MisaRiaMainServerInZoneConfiguration[] misaRiaMainServersInZone;
    /**
     * Each section object is null until its setter runs; none gets a default instance here, unlike
     * the external connections object inside the load balancer settings.
     */
    private MisaRiaMainServerProcessManagerConfiguration misaRiaMainServerProcessManagerConfiguration;
    private MisaRiaMainServerInitializingLoggerConfiguration misaRiaMainServerInitializingLoggerConfiguration;
    private MisaRiaMainServerMonitoringManagerConfiguration misaRiaMainServerMonitoringManagerConfiguration;
    private MisaRiaMainServerEntryPointsSecureInfo misaRiaMainServerEntryPointsSecureInfo;
    private MisaRiaMainServerPropertiesConfiguration misaRiaMainServerPropertiesConfiguration;
    /**
     * Once this is set, its nested external connections getter returns a non-null default object
     * unless a null was set there explicitly.
     */
    private MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration;

    public Map getSourceConfigurationMap() {
        return sourceConfigurationMap;
    }

    /**
     * Keeps the caller's map reference, so later changes to that map show through
     * getSourceConfigurationMap.
     */
    public void setSourceConfigurationMap(Map sourceConfigurationMap) {
        this.sourceConfigurationMap = sourceConfigurationMap;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getMainServerName() {
        return mainServerName;
    }

    public void setMainServerName(String mainServerName) {
        this.mainServerName = mainServerName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public MisaRiaMainServerInZoneConfiguration[] getMisaRiaMainServersInZone() {
        return misaRiaMainServersInZone;
    }

    public void setMisaRiaMainServersInZone(MisaRiaMainServerInZoneConfiguration[] misaRiaMainServersInZone) {
        this.misaRiaMainServersInZone = misaRiaMainServersInZone;
    }

    public MisaRiaMainServerProcessManagerConfiguration getMisaRiaMainServerProcessManagerConfiguration() {
        return misaRiaMainServerProcessManagerConfiguration;
    }

    public void setMisaRiaMainServerProcessManagerConfiguration(
            MisaRiaMainServerProcessManagerConfiguration misaRiaMainServerProcessManagerConfiguration) {
        this.misaRiaMainServerProcessManagerConfiguration = misaRiaMainServerProcessManagerConfiguration;
    }

    public MisaRiaMainServerInitializingLoggerConfiguration getMisaRiaMainServerInitializingLoggerConfiguration() {
        return misaRiaMainServerInitializingLoggerConfiguration;
    }

    public void setMisaRiaMainServerInitializingLoggerConfiguration(
            MisaRiaMainServerInitializingLoggerConfiguration misaRiaMainServerInitializingLoggerConfiguration) {
        this.misaRiaMainServerInitializingLoggerConfiguration = misaRiaMainServerInitializingLoggerConfiguration;
    }

    public MisaRiaMainServerMonitoringManagerConfiguration getMisaRiaMainServerMonitoringManagerConfiguration() {
        return misaRiaMainServerMonitoringManagerConfiguration;
    }

    public void setMisaRiaMainServerMonitoringManagerConfiguration(
            MisaRiaMainServerMonitoringManagerConfiguration misaRiaMainServerMonitoringManagerConfiguration) {
        this.misaRiaMainServerMonitoringManagerConfiguration = misaRiaMainServerMonitoringManagerConfiguration;
    }

    public MisaRiaMainServerEntryPointsSecureInfo getMisaRiaMainServerEntryPointsSecureInfo() {
        return misaRiaMainServerEntryPointsSecureInfo;
    }

    public void setMisaRiaMainServerEntryPointsSecureInfo(MisaRiaMainServerEntryPointsSecureInfo misaRiaMainServerEntryPointsSecureInfo) {
        this.misaRiaMainServerEntryPointsSecureInfo = misaRiaMainServerEntryPointsSecureInfo;
    }

    public MisaRiaMainServerPropertiesConfiguration getMisaRiaMainServerPropertiesConfiguration() {
        return misaRiaMainServerPropertiesConfiguration;
    }

    public void setMisaRiaMainServerPropertiesConfiguration(
            MisaRiaMainServerPropertiesConfiguration misaRiaMainServerPropertiesConfiguration) {
        this.misaRiaMainServerPropertiesConfiguration = misaRiaMainServerPropertiesConfiguration;
    }

    public MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration getMisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration() {
        return misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration;
    }

    public void setMisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration(
            MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration) {
        this.misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration = misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration;
    }
}
