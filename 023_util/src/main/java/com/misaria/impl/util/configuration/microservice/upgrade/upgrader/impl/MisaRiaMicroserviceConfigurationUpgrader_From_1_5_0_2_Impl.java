/*
 * One upgrade step that stamps the new platform version into the PROPERTIES section of the given
 * map.
 */
package com.misaria.impl.util.configuration.microservice.upgrade.upgrader.impl;

import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.impl.util.configuration.microservice.upgrade.exception.MisaRiaMicroserviceUpgradeConfigurationUtilException;
import com.misaria.impl.util.configuration.microservice.upgrade.upgrader.MisaRiaMicroserviceConfigurationUpgrader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Upgrades a 1.5.0.2 microservice configuration to 1.5.0.3: the keys are unchanged, so it only sets
 * PROPERTIES.platformVersion (creating PROPERTIES if it is missing).
 */
public class MisaRiaMicroserviceConfigurationUpgrader_From_1_5_0_2_Impl implements MisaRiaMicroserviceConfigurationUpgrader {

    @Override
    public void upgrade(Map<String, Map> configurationMap, MisaRiaCommonMicroserviceType misaRiaCommonMicroserviceType)
            throws MisaRiaMicroserviceUpgradeConfigurationUtilException {
        // A null map is refused, since a map created here could never reach the caller.
        if (configurationMap == null) {
            throw new MisaRiaMicroserviceUpgradeConfigurationUtilException("configuration map to upgrade is null");
        }
        Map propertiesMap = configurationMap.get("PROPERTIES");
        if (propertiesMap == null) {
            // A new, empty section is added so the version can still be stored when the file had
            // no PROPERTIES section.
            propertiesMap = new LinkedHashMap();
            configurationMap.put("PROPERTIES", propertiesMap);
        }
        // Overwrites any earlier value, so running the step twice gives the same map.
        propertiesMap.put("platformVersion", "1.5.0.3");
    }
}
