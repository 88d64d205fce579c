/*
 * Turns the QUEUES section of a microservice's queues.yml into a map from queue name to
 * MisaRiaQueueConfiguration, reading the same fourteen keys for every queue. The method loops over
 * each queue entry, creates a fresh configuration, copies each value through a setter and stores
 * the result under the entry key. A null file map or a missing QUEUES section gives an empty map
 * rather than an error. Any failure while reading one queue aborts the whole call, so the caller
 * never receives a partly filled map.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration;

import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaQueueConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.exception.MisaRiaConfigurationManagerException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds one MisaRiaQueueConfiguration per entry under QUEUES in the microservice's queues.yml,
 * keyed by queue name.
 */
public class MisaRiaQueueConfigurationManager {
    /**
     * Returns a new HashMap on each call; its iteration order need not follow the order of the
     * queues in the YAML.
     */
    public static Map<String,MisaRiaQueueConfiguration> produceMisaRiaQueuesConfiguration(String microserviceName) throws MisaRiaConfigurationManagerException {
        try {
            Map<String, MisaRiaQueueConfiguration> configurationMap = new HashMap<>();
            Map<Object, Object> configurationMapFromYML = MisaRiaFileUtil.getMicroserviceConfigurationFileAsMapAfterStartApplicationContainer(microserviceName, "queues.yml");
            if(configurationMapFromYML!=null) {
                Map<Object, Object> queues = (Map<Object, Object>) configurationMapFromYML.get("QUEUES");
                if(queues != null) {
                    // Keys come from a Map, so each queue name appears once and the put below
                    // never overwrites an earlier queue.
                    for (Map.Entry<Object, Object> entry : queues.entrySet()) {
                        // A key that is not a String fails this cast and aborts the call.
                        String queueName = (String) entry.getKey();
                        // A queue entry with a null value leaves queueConfigurationMap null, and a
                        // value that is not a Map fails the cast.
                        Map<Object, Object> queueConfigurationMap = (Map<Object, Object>) entry.getValue();
                        MisaRiaQueueConfiguration misaRiaQueueConfiguration = new MisaRiaQueueConfiguration();
                        misaRiaQueueConfiguration.setQueueName(queueName);
                        Integer innerQueuesAmount = (Integer) MisaRiaUtil.getValueWithValidateFromMap("innerQueuesAmount", queueConfigurationMap);
                        misaRiaQueueConfiguration.setInnerQueuesAmount(innerQueuesAmount);
                        Integer waitTimeBetweenCheckingTaskReadyToStartInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("waitTimeBetweenCheckingTaskReadyToStartInMillis", queueConfigurationMap);
                        misaRiaQueueConfiguration.setWaitTimeBetweenCheckingTaskReadyToStartInMillis(waitTimeBetweenCheckingTaskReadyToStartInMillis);
                        String storageClassName = (String) MisaRiaUtil.getValueWithValidateFromMap("storageClassName", queueConfigurationMap);
                        misaRiaQueueConfiguration.setStorageClassName(storageClassName);
                        Integer threadAmount = (Integer) MisaRiaUtil.getValueWithValidateFromMap("threadAmount", queueConfigurationMap);
                        misaRiaQueueConfiguration.setThreadAmount(threadAmount);
                        Integer maxSendProbeAmount = (Integer) MisaRiaUtil.getValueWithValidateFromMap("maxSendProbeAmount", queueConfigurationMap);
                        // Several values are read as Integer but stored as long: the int is
                        // widened, so 30000 in the YAML becomes 30000L. The value must still pass
                        // the Integer cast, so one delivered as another number type throws
                        // ClassCastException.
                        misaRiaQueueConfiguration.setMaxSendProbeAmount((long) maxSendProbeAmount.intValue());
                        Integer maxAcceptExceptionAmount = (Integer) MisaRiaUtil.getValueWithValidateFromMap("maxAcceptExceptionAmount", queueConfigurationMap);
                        misaRiaQueueConfiguration.setMaxAcceptExceptionAmount((long) maxAcceptExceptionAmount.intValue());
                        String exceptionStringToRepeat = (String) MisaRiaUtil.getValueWithValidateFromMap("exceptionStringToRepeat", queueConfigurationMap);
                        misaRiaQueueConfiguration.setExceptionStringToRepeat(exceptionStringToRepeat);

                        Integer garbageThreadAmount = (Integer) MisaRiaUtil.getValueWithValidateFromMap("garbageThreadAmount", queueConfigurationMap);
                        misaRiaQueueConfiguration.setGarbageThreadAmount(garbageThreadAmount);

                        Integer howLongTaskStatusWillBeInATransientStateInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("howLongTaskStatusWillBeInATransientStateInMillis", queueConfigurationMap);
                        misaRiaQueueConfiguration.setHowLongTaskStatusWillBeInATransientStateInMillis((long) howLongTaskStatusWillBeInATransientStateInMillis.intValue());

                        Integer howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis", queueConfigurationMap);
                        misaRiaQueueConfiguration.setHowLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis((long) howLongTaskResultShouldBeOnQueueWithoutDownloadingItInMillis.intValue());

                        Integer howLongTaskInputShouldBeOnQueueWithoutResultItInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("howLongTaskInputShouldBeOnQueueWithoutResultItInMillis", queueConfigurationMap);
                        misaRiaQueueConfiguration.setHowLongTaskInputShouldBeOnQueueWithoutResultItInMillis((long) howLongTaskInputShouldBeOnQueueWithoutResultItInMillis.intValue());

                        Integer waitTimeBetweenCheckingTaskByGarbageManagerInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("waitTimeBetweenCheckingTaskByGarbageManagerInMillis", queueConfigurationMap);
                        // This timing value, like the thread counts and innerQueuesAmount, is
                        // passed as an Integer without the long widening used for the neighbouring
                        // timing values.
                        misaRiaQueueConfiguration.setWaitTimeBetweenCheckingTaskByGarbageManagerInMillis(waitTimeBetweenCheckingTaskByGarbageManagerInMillis);

                        Integer delaySendProcessTaskToExecuteInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("delaySendProcessTaskToExecuteInMillis", queueConfigurationMap);
                        misaRiaQueueConfiguration.setDelaySendProcessTaskToExecuteInMillis((long) delaySendProcessTaskToExecuteInMillis.intValue());

                        Integer garbageStartDelayInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("garbageStartDelayInMillis", queueConfigurationMap);
                        misaRiaQueueConfiguration.setGarbageStartDelayInMillis((long) garbageStartDelayInMillis.intValue());

                        // The configuration is added only after all fourteen values are set, so a
                        // failure midway never leaves a half-built entry in the map.
                        configurationMap.put(queueName, misaRiaQueueConfiguration);
                    }
                }
            }
            return configurationMap;
        }
        catch(Throwable t) {
            // Wrapping here discards any queues already built, so one bad queue entry fails the
            // configuration of every queue.
            throw new MisaRiaConfigurationManagerException("an unexpected error occurred during producing queues configuration caused by:", t);
        }
    }
}
