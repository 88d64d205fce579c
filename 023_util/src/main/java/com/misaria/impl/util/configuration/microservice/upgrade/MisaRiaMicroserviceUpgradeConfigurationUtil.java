package com.misaria.impl.util.configuration.microservice.upgrade;

import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.configuration.microservice.upgrade.exception.MisaRiaMicroserviceUpgradeConfigurationUtilException;
import com.misaria.impl.util.configuration.microservice.upgrade.upgrader.MisaRiaMicroserviceConfigurationUpgrader;
import com.misaria.impl.util.configuration.microservice.upgrade.upgrader.impl.MisaRiaMicroserviceConfigurationUpgrader_From_1_5_0_2_Impl;
import com.misaria.impl.util.file.MisaRiaFileUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Class description:
 * Util that can be used during upgrading microservice configuration
 */
public class MisaRiaMicroserviceUpgradeConfigurationUtil {

    private static Map<String, MisaRiaMicroserviceConfigurationUpgrader> upgraders;

    static {

        upgraders = new HashMap<String, MisaRiaMicroserviceConfigurationUpgrader>();
        upgraders.put("1.5.0.2", new MisaRiaMicroserviceConfigurationUpgrader_From_1_5_0_2_Impl());
    }

    /**
     * Method to checking configuration version and upgrading configuration if needed
     *
     * @param microserviceName Name of microservice such as HELLO-WORLD-MICROSERVICE
     * @param misaRiaCommonMicroserviceType microservice type
     */
    public static void checkAndUpgradeConfigurationIfNeeded(String microserviceName, MisaRiaCommonMicroserviceType misaRiaCommonMicroserviceType) throws MisaRiaMicroserviceUpgradeConfigurationUtilException {

        try {
            Map<String, Map> microserviceConfigurationMap = MisaRiaFileUtil.getMicroserviceConfigurationFileAsMapBeforeStartApplicationContainer(
                    microserviceName, misaRiaCommonMicroserviceType.getConfigurationFileName());

            Map propertiesMap = microserviceConfigurationMap.get("PROPERTIES");

            String platformVersion = (String) MisaRiaUtil.getValueWithoutValidateFromMap("platformVersion", propertiesMap);

            if (platformVersion == null || platformVersion.equals(""))
                platformVersion = "1.5.0.2";

            // Returns before any file is read again or touched, so these files are never
            // rewritten.
            if ("1.5.0.3".equals(platformVersion))
                return;

            MisaRiaMicroserviceConfigurationUpgrader misaRiaMicroserviceConfigurationUpgrader = upgraders.get(platformVersion);

            // An unknown version, for example "1.4", also returns quietly, with no error and no
            // change.
            if (misaRiaMicroserviceConfigurationUpgrader == null)
                return;

            // The return value is ignored, so the upgrader must change
            // microserviceConfigurationMap itself; that same map is what gets saved below.
            misaRiaMicroserviceConfigurationUpgrader.upgrade(microserviceConfigurationMap, misaRiaCommonMicroserviceType);

            // The old file is deleted before the upgraded map is saved under the same
            // microservice; if saving fails, the old map, read again here, is saved back.
            Map oldConfigurationMap = MisaRiaFileUtil.getMicroserviceConfigurationFileAsMapBeforeStartApplicationContainer(
                    microserviceName, misaRiaCommonMicroserviceType.getConfigurationFileName());
            MisaRiaFileUtil.deleteMicroserviceConfigurationFile(microserviceName);
            try {
                MisaRiaFileUtil.saveMicroserviceConfigurationMapAsFile(microserviceName, microserviceConfigurationMap,
                        misaRiaCommonMicroserviceType.getConfigurationFileName());
            } catch (Throwable th) {
                MisaRiaFileUtil.saveMicroserviceConfigurationMapAsFile(microserviceName, oldConfigurationMap,
                        misaRiaCommonMicroserviceType.getConfigurationFileName());
                // If the restore save also fails, its error propagates instead of the first one;
                // either way the outer catch wraps it.
                throw th;
            }
        } catch (Throwable er) {
            // Covers read, upgrade and save failures alike, so callers only need to handle this
            // one checked exception.
            throw new MisaRiaMicroserviceUpgradeConfigurationUtilException("an error occurred during upgrading configuration caused by:", er);
        }
    }
}
