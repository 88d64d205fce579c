/*
 * Reads the DELEGATOR section of a microservice's queues.yml and copies three integer settings
 * into a new MisaRiaDelegatorConfiguration through its setters. The single static method loads the
 * file as a map of maps, casts the section and then each value, and wraps every failure in
 * MisaRiaConfigurationManagerException, so callers deal with one checked exception type.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration;

import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaDelegatorConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.exception.MisaRiaConfigurationManagerException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;

import java.util.Map;

public class MisaRiaDelegatorConfigurationManager {
    /**
     * When the loader returns null for queues.yml, the object comes back as constructed with none
     * of its three setters called, so it holds only the defaults MisaRiaDelegatorConfiguration
     * gives itself.
     */
    public static MisaRiaDelegatorConfiguration produceMisaRiaDelegatorConfiguration(String microserviceName) throws MisaRiaConfigurationManagerException {
        try {
            MisaRiaDelegatorConfiguration misaRiaDelegatorConfiguration = new MisaRiaDelegatorConfiguration();

            Map<Object, Object> configurationMapFromYML = MisaRiaFileUtil.getMicroserviceConfigurationFileAsMapAfterStartApplicationContainer(microserviceName, "queues.yml");
            if(configurationMapFromYML!=null) {

                // The cast is unchecked beyond the Map type itself, so a DELEGATOR value that is
                // not a Map fails here with ClassCastException.
                Map<Object, Object> delegatorMap = (Map<Object, Object>) configurationMapFromYML.get("DELEGATOR");

                Integer howOftenCheckingServerInMillisByDelegator = (Integer) MisaRiaUtil.getValueWithValidateFromMap("howOftenCheckingServerInMillisByDelegator", delegatorMap);
                misaRiaDelegatorConfiguration.setHowOftenCheckingServerInMillisByDelegator(howOftenCheckingServerInMillisByDelegator);

                Integer repeatsAmountByDelegator = (Integer) MisaRiaUtil.getValueWithValidateFromMap("repeatsAmountByDelegator", delegatorMap);
                misaRiaDelegatorConfiguration.setRepeatsAmountByDelegator(repeatsAmountByDelegator);

                Integer timeToWaitBetweenRepeatProbeInMillisByDelegator = (Integer) MisaRiaUtil.getValueWithValidateFromMap("timeToWaitBetweenRepeatProbeInMillisByDelegator", delegatorMap);
                misaRiaDelegatorConfiguration.setTimeToWaitBetweenRepeatProbeInMillisByDelegator(timeToWaitBetweenRepeatProbeInMillisByDelegator);
            }

            return misaRiaDelegatorConfiguration;
        }
        catch(Throwable t) {
            // Catching Throwable also turns Errors and cast failures into this checked type,
            // keeping the original as the cause.
            throw new MisaRiaConfigurationManagerException("an unexpected error occurred during producing delegator configuration caused by:", t);
        }
    }
}
