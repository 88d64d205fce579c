/*
 * Reads every technical process configuration for one OS through the file util and turns each map
 * into a MisaRiaTechnicalConfiguration. The file util supplies each map with a 'directory' entry;
 * the public method derives the process name from it, and createMisaRiaTechnicalConfiguration
 * checks type, wait time, operations and parameters. The first invalid process stops the whole
 * read with a MisaRiaConfigurationUtilException that names it.
 */
package com.misaria.impl.util.configuration.technical;

import com.misaria.common.configuration.technical.MisaRiaTechnicalConfiguration;
import com.misaria.common.configuration.technical.type.MisaRiaTechnicalType;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.configuration.exception.MisaRiaConfigurationUtilException;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the technical process configurations (technical/&lt;name&gt;/&lt;os&gt;/configuration.yml) into
 * MisaRiaTechnicalConfiguration objects keyed by the process folder's name.
 * YAML keys: type (DEFAULT|NGINX, default DEFAULT), readStreamsWaitTimeInMillis (int), OPERATIONS (name: command line, "start" required), PARAMETERS (optional map).
 */
public class MisaRiaTechnicalConfigurationUtil {

    private MisaRiaTechnicalConfigurationUtil() {
    }

    public static Map<String, MisaRiaTechnicalConfiguration> getMisaRiaTechnicalConfigurationMap(String osTypeName)
            throws MisaRiaConfigurationUtilException {
        Map[] configurationMaps;
        try {
            configurationMaps = MisaRiaFileUtil.getTechnicalProcessConfigurationByOSTypeAsMaps(osTypeName);
        } catch (MisaRiaFileUtilException e) {
            throw new MisaRiaConfigurationUtilException("can not read technical process configurations for OS:" + osTypeName + " caused by:", e);
        }

        // Order follows the file util's array; two maps whose folders have the same parent name
        // would leave only the later one in the result.
        Map<String, MisaRiaTechnicalConfiguration> resultMap = new LinkedHashMap<String, MisaRiaTechnicalConfiguration>();
        for (Map configurationMap : configurationMaps) {
            // the file util puts the canonical OS folder here: <home>/technical/<name>/<os>
            String directory = (String) configurationMap.get("directory");
            // The name is the parent of the OS folder, so /opt/app/technical/nginx/linux gives
            // nginx.
            String name = new File(directory).getParentFile().getName();
            try {
                resultMap.put(name, createMisaRiaTechnicalConfiguration(directory, configurationMap));
            } catch (Exception e) {
                throw new MisaRiaConfigurationUtilException("wrong configuration of technical process:" + name + " caused by:", e);
            }
        }
        return resultMap;
    }

    private static MisaRiaTechnicalConfiguration createMisaRiaTechnicalConfiguration(String directory, Map configurationMap)
            throws Exception {
        MisaRiaTechnicalConfiguration misaRiaTechnicalConfiguration = new MisaRiaTechnicalConfiguration();
        misaRiaTechnicalConfiguration.setDirectory(directory);

        // Trimmed and upper-cased before valueOf, so ' nginx ' becomes NGINX; any other text makes
        // valueOf throw IllegalArgumentException.
        Object type = configurationMap.get("type");
        misaRiaTechnicalConfiguration.setType(type == null
                ? MisaRiaTechnicalType.DEFAULT
                : MisaRiaTechnicalType.valueOf(type.toString().trim().toUpperCase()));

        // The cast fails with ClassCastException when the value is not an Integer, and the caller
        // wraps that failure.
        Integer readStreamsWaitTimeInMillis = (Integer) MisaRiaUtil.getValueWithValidateFromMap("readStreamsWaitTimeInMillis", configurationMap);
        misaRiaTechnicalConfiguration.setReadStreamsWaitTimeInMillis(readStreamsWaitTimeInMillis);

        // a new mutable map: the executor producer removes reserved command names from it
        Map<?, ?> operations = (Map) MisaRiaUtil.getValueWithValidateFromMap("OPERATIONS", configurationMap);
        Map<String, String> operationMap = new LinkedHashMap<String, String>();
        // Keys and values pass through String.valueOf, so a numeric key 1 becomes '1'; a null
        // value is refused because valueOf would store the text 'null'.
        for (Map.Entry<?, ?> entry : operations.entrySet()) {
            if (entry.getValue() == null) {
                throw new IllegalArgumentException("operation:" + entry.getKey() + " has no command line");
            }
            operationMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        if (!operationMap.containsKey("start")) {
            throw new IllegalArgumentException("OPERATIONS section must define the 'start' operation");
        }
        misaRiaTechnicalConfiguration.setOperationMap(operationMap);

        // Stored as it is and null when the section is absent; a value that is not a map fails the
        // cast.
        misaRiaTechnicalConfiguration.setParametersMap((Map) configurationMap.get("PARAMETERS"));

        return misaRiaTechnicalConfiguration;
    }
}
