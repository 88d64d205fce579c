/*
 * Reads the microservice's channels.yml as a map and turns each entry under CHANNELS into a
 * MisaRiaChannelConfiguration with five settings, returned in a map keyed by channel name. It
 * keeps no state between calls, and each call asks MisaRiaFileUtil for the file again.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration;

import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaChannelConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.exception.MisaRiaConfigurationManagerException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds per-channel settings from the microservice's channels.yml. Each entry under CHANNELS
 * becomes one MisaRiaChannelConfiguration, keyed by its channel name.
 */
public class MisaRiaChannelConfigurationManager {

    /**
     * Returns an empty map, not null, when the file yields no map or has no CHANNELS section. Any
     * failure is rethrown as MisaRiaConfigurationManagerException, including a value of the wrong
     * type.
     */
    public static Map<String, MisaRiaChannelConfiguration> produceMisaRiaChannelsConfiguration(String microserviceName)
            throws MisaRiaConfigurationManagerException{
        try{
            Map<String, MisaRiaChannelConfiguration> misaRiaChannelConfigurationMap= new HashMap<>();

            // Raw Map because the YAML structure is untyped, so every value below is reached by an
            // explicit cast; a cast that does not match the file throws ClassCastException, which
            // the catch at the end wraps.
            Map configurationMapFromYML= MisaRiaFileUtil
                    .getMicroserviceConfigurationFileAsMapAfterStartApplicationContainer(microserviceName,
                            "channels.yml");
            if(configurationMapFromYML!= null){
                Map<Object, Object> channels= (Map<Object, Object>)configurationMapFromYML.get("CHANNELS");
                if(channels!= null){
                    // The result is a HashMap, so callers iterating it get no defined channel
                    // order, whatever order the file used.
                    for(Map.Entry<Object,Object> entry: channels.entrySet()){
                        // Keys must be strings and values nested maps; one channel whose value is
                        // not a map fails the whole call, not just that channel.
                        String channelName= (String)entry.getKey();
                        Map channelConfigurationMap= (Map)entry.getValue();
                        MisaRiaChannelConfiguration misaRiaChannelConfiguration= new MisaRiaChannelConfiguration();
                        misaRiaChannelConfiguration.setChannelName(channelName);
                        // Each setting is fetched through getValueWithValidateFromMap and cast to
                        // the type its setter needs; the first setting that fails stops
                        // processing, so no partly filled map is ever returned.
                        Integer garbageThreadAmount= (Integer)MisaRiaUtil
                                .getValueWithValidateFromMap("garbageThreadAmount", channelConfigurationMap);
                        misaRiaChannelConfiguration.setGarbageThreadAmount(garbageThreadAmount);
                        Integer channelTimeOutInMilliseconds= (Integer)MisaRiaUtil
                                .getValueWithValidateFromMap("channelTimeOutInMilliseconds", channelConfigurationMap);
                        // The Integer is unboxed and then widened to long, e.g. 30000 becomes
                        // 30000L; a null here would throw NullPointerException while unboxing,
                        // which the catch wraps.
                        misaRiaChannelConfiguration.setChannelTimeOutInMilliseconds((long)(int)channelTimeOutInMilliseconds);
                        Integer elementTimeOutInMilliseconds= (Integer)MisaRiaUtil.getValueWithValidateFromMap
                                ("elementTimeOutInMilliseconds", channelConfigurationMap);
                        misaRiaChannelConfiguration.setElementTimeOutInMilliseconds((long)(int)elementTimeOutInMilliseconds);
                        Integer waitTimeBetweenCheckingChannelsInMilliseconds= (Integer)MisaRiaUtil
                                .getValueWithValidateFromMap("waitTimeBetweenCheckingChannelsInMilliseconds",
                                        channelConfigurationMap);
                        // Unlike the two timeouts, this value goes to its setter as the Integer
                        // itself, with no long conversion.
                        misaRiaChannelConfiguration.setWaitTimeBetweenCheckingChannelsInMilliseconds
                                (waitTimeBetweenCheckingChannelsInMilliseconds);
                        String storageClassName= (String)MisaRiaUtil
                                .getValueWithValidateFromMap("storageClassName", channelConfigurationMap);
                        misaRiaChannelConfiguration.setStorageClassName(storageClassName);
                        // Stored under the same name that was set on the configuration, so the map
                        // key and the configuration's channel name always agree.
                        misaRiaChannelConfigurationMap.put(channelName, misaRiaChannelConfiguration);
                    }
                }
            }
            return misaRiaChannelConfigurationMap;
        }catch(Throwable th){
            // Catching Throwable wraps runtime exceptions and errors as well, so callers only ever
            // see this one checked type.
            throw new MisaRiaConfigurationManagerException(
                    "an unexpected error occurred during producing channels configuration caused by:", th);
        }
    }

}
