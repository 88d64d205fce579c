/*
 * Contract for a single version step of a configuration upgrade, given the parsed sections
 * together with the microservice type.
 */
package com.misaria.impl.util.configuration.microservice.upgrade.upgrader;

import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.impl.util.configuration.microservice.upgrade.exception.MisaRiaMicroserviceUpgradeConfigurationUtilException;

import java.util.Map;

/**
 * Brings a microservice configuration, read as a map of sections, from one platform version to the
 * next. The map is changed in place.
 */
public interface MisaRiaMicroserviceConfigurationUpgrader {

    /**
     * Returns nothing, so the result is the changed map; it must therefore be mutable, since a
     * step may put a new section map into it.
     */
    void upgrade(Map<String, Map> configurationMap, MisaRiaCommonMicroserviceType misaRiaCommonMicroserviceType)
            throws MisaRiaMicroserviceUpgradeConfigurationUtilException;
}
