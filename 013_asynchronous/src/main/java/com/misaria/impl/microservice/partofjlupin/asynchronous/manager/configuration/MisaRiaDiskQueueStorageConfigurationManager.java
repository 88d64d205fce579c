/*
 * Builds a MisaRiaDiskQueueStorageConfiguration from the STORAGE section of a microservice's
 * storage.yml: one string path and seven integer timing and sizing values, each copied through its
 * own setter. Unlike the delegator and queue readers, it treats a null storage.yml map as an
 * error. A missing STORAGE section is not an error and yields the object as constructed. Every
 * failure inside the method reaches the caller as MisaRiaConfigurationManagerException.
 */
package com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration;

import com.misaria.impl.microservice.partofjlupin.asynchronous.configuration.MisaRiaDiskQueueStorageConfiguration;
import com.misaria.impl.microservice.partofjlupin.asynchronous.manager.configuration.exception.MisaRiaConfigurationManagerException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;

import java.util.Map;

public class MisaRiaDiskQueueStorageConfigurationManager {
    public static MisaRiaDiskQueueStorageConfiguration produceMisaRiaDiskQueueStorageConfiguration(String microserviceName) throws MisaRiaConfigurationManagerException {
        MisaRiaDiskQueueStorageConfiguration misaRiaDiskQueueStorageConfiguration=new MisaRiaDiskQueueStorageConfiguration();
        try {
            Map<Object, Object> configurationMapFromYML = MisaRiaFileUtil.getMicroserviceConfigurationFileAsMapAfterStartApplicationContainer(microserviceName, "storage.yml");
            // This IllegalStateException never escapes directly: the catch below wraps it, so the
            // caller sees MisaRiaConfigurationManagerException with it as the cause.
            if(configurationMapFromYML==null) {
                throw new IllegalStateException("configuration map for disk queue storage is null");
            }

            Map<Object, Object> storageMap = (Map<Object, Object>) configurationMapFromYML.get("STORAGE");
            // A missing STORAGE key skips all eight setters rather than failing, so the returned
            // object keeps its constructor defaults.
            if(storageMap != null) {
                // absoluteRootPath is the only key here read with getValueWithoutValidateFromMap;
                // every other key goes through getValueWithValidateFromMap.
                String absoluteRootPath = (String) MisaRiaUtil.getValueWithoutValidateFromMap("absoluteRootPath", storageMap);
                misaRiaDiskQueueStorageConfiguration.setAbsoluteRootPath(absoluteRootPath);

                // Each value is cast to Integer as it leaves the map; a value of another type,
                // such as a string, fails the cast and the whole call fails with no partial result
                // returned.
                Integer maxTasksAmountInSingleDirectory = (Integer) MisaRiaUtil.getValueWithValidateFromMap("maxTasksAmountInSingleDirectory", storageMap);
                misaRiaDiskQueueStorageConfiguration.setMaxTasksAmountInSingleDirectory(maxTasksAmountInSingleDirectory);

                Integer howOftenCheckingSubdirectoryInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("howOftenCheckingSubdirectoryInMillis", storageMap);
                misaRiaDiskQueueStorageConfiguration.setHowOftenCheckingSubdirectoryInMillis(howOftenCheckingSubdirectoryInMillis);

                Integer howOftenGenerateHealthCheckFileInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("howOftenGenerateHealthCheckFileInMillis", storageMap);
                misaRiaDiskQueueStorageConfiguration.setHowOftenGenerateHealthCheckFileInMillis(howOftenGenerateHealthCheckFileInMillis);

                Integer takeControlOfAnotherQueueInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("takeControlOfAnotherQueueInMillis", storageMap);
                misaRiaDiskQueueStorageConfiguration.setTakeControlOfAnotherQueueInMillis(takeControlOfAnotherQueueInMillis);

                Integer howLongWaitToTakeControlOfOwnStorage = (Integer) MisaRiaUtil.getValueWithValidateFromMap("howLongWaitToTakeControlOfOwnStorage", storageMap);
                misaRiaDiskQueueStorageConfiguration.setHowLongWaitToTakeControlOfOwnStorage(howLongWaitToTakeControlOfOwnStorage);

                Integer howOftenCheckAnotherHealthCheckFileInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("howOftenCheckAnotherHealthCheckFileInMillis", storageMap);
                misaRiaDiskQueueStorageConfiguration.setHowOftenCheckAnotherHealthCheckFileInMillis(howOftenCheckAnotherHealthCheckFileInMillis);

                Integer maxTimeToHoldNonUseDirectoriesInMilliseconds = (Integer) MisaRiaUtil.getValueWithValidateFromMap("maxTimeToHoldNonUseDirectoriesInMilliseconds", storageMap);
                misaRiaDiskQueueStorageConfiguration.setMaxTimeToHoldNonUseDirectoriesInMilliseconds(maxTimeToHoldNonUseDirectoriesInMilliseconds);
            }
            return misaRiaDiskQueueStorageConfiguration;
        }
        catch(Throwable t) {
            // Catching Throwable means failures from the loader, the casts and the explicit null
            // check all leave as this one checked type.
            throw new MisaRiaConfigurationManagerException("an unexpected error occurred during producing disk queue storage configuration caused by:", t);
        }
    }
}
