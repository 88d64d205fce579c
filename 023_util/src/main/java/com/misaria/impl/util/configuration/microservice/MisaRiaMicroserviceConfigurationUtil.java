/*
 * Turns a microservice's YAML configuration, already read into a map by the file util, into a
 * typed MisaRiaMicroserviceConfiguration, and can later complete it with per-microservice
 * memory-error directories taken from the main server's configuration. The type is always decided
 * first, by looking for each known configuration file in the application directory, because the
 * type picks the file to read and whether a SERVLET_SERVER section is parsed. Parsing goes through
 * small typed getters that use the default only when a key is missing or null, and that reject a
 * value of the wrong type instead of converting it. The directory method fills the additional
 * object that generation creates empty, or makes one itself if it is missing.
 */
package com.misaria.impl.util.configuration.microservice;

import com.misaria.common.configuration.main.MisaRiaMainServerConfiguration;
import com.misaria.common.configuration.main.processmanager.MisaRiaMainServerProcessManagerConfiguration;
import com.misaria.common.configuration.main.processmanager.jvmmemoryerrorskeeper.MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration;
import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.configuration.microservice.additional.MisaRiaMicroserviceAdditionalConfigurationFromMainServer;
import com.misaria.common.configuration.microservice.properties.MisaRiaMicroservicePropertiesConfiguration;
import com.misaria.common.configuration.microservice.server.servlet.MisaRiaServletMicroserviceServerConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.impl.util.configuration.exception.MisaRiaConfigurationUtilException;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Builds a microservice's configuration from the YAML file in its application directory
 * (native_configuration.yml or servlet_configuration.yml, whichever exists) and adds the main
 * server's part to it.
 * <p>
 * Keys (default in brackets): PROPERTIES holds primaryJvmOptions (required, with -Xmx),
 * secondaryJvmOptions [primaryJvmOptions], platformVersion, applicationContainerProducerClassName,
 * javaExecutablePath and additionalClassPath [$JAVA_HOME/bin/java, none], isStartOnMainServerInitialize
 * [true], priorityStartOnMainServerInitialize [0], waitForProcessInitResponseTimeInMillis [90000],
 * waitForProcessStartResponseTimeInMillis [65000], waitForProcessDestroyResponseTimeInMillis [30000],
 * startLogMode [INFO], isArchiveOnStart, isAllFilesToJVMAppClassLoader, isHeapDump, isJmxEnabled
 * [false], jmxOptions, checkAvailableScript, maxProbeCount [3], percentageIncrease [20],
 * connectionSocketTimeoutInMillis [1000], readTimeoutInMillis [30000], isKeepAlive, isOOBInline,
 * isTcpNoDelay, isReuseAddress [false], sendBufferSize, receiveBufferSize, soLinger, trafficClass
 * [0 = system default]; SERVLET_SERVER (servlet only) holds httpPrimaryPort and httpSecondaryPort
 * [0 = a free port] and tempPath [the microservice's start temp directory].
 */
public class MisaRiaMicroserviceConfigurationUtil {

    private MisaRiaMicroserviceConfigurationUtil() {
    }

    /**
     * Fails with MisaRiaConfigurationUtilException for a missing directory, zero or two
     * configuration files, an unreadable or null map, a missing or non-map PROPERTIES section and
     * any key of the wrong type, so no partly filled configuration is ever returned.
     */
    public static MisaRiaMicroserviceConfiguration generateMisaRiaMicroserviceConfiguration(String microserviceName)
            throws MisaRiaConfigurationUtilException {
        MisaRiaCommonMicroserviceType type = getCommonMicroserviceType(microserviceName);
        Map configurationMap;
        try {
            configurationMap = MisaRiaFileUtil.getMicroserviceConfigurationFileAsMapBeforeStartApplicationContainer(
                    microserviceName, type.getConfigurationFileName());
        } catch (MisaRiaFileUtilException e) {
            throw new MisaRiaConfigurationUtilException("can not read configuration of microservice:" + microserviceName + " caused by:", e);
        }
        // A null map is refused here because getSection would otherwise fail with a
        // NullPointerException on its first lookup.
        if (configurationMap == null) {
            throw new MisaRiaConfigurationUtilException("configuration file of microservice:" + microserviceName + " is empty");
        }

        MisaRiaMicroserviceConfiguration configuration = new MisaRiaMicroserviceConfiguration();
        configuration.setMicroserviceName(microserviceName);
        configuration.setMisaRiaCommonMicroserviceType(type);
        // The raw map is kept beside the parsed values, so keys this class does not read stay
        // reachable from the configuration.
        configuration.setMicroserviceSourceConfigurationMap(configurationMap);
        configuration.setMisaRiaMicroservicePropertiesConfiguration(
                getPropertiesConfiguration(getSection(configurationMap, "PROPERTIES", true)));
        // A native microservice never gets a servlet server object; a servlet one always gets one,
        // even when the file has no SERVLET_SERVER section.
        if (type == MisaRiaCommonMicroserviceType.SERVLET) {
            configuration.setServletServer(getServletServerConfiguration(getSection(configurationMap, "SERVLET_SERVER", false)));
        }
        // Starts empty here; its memory-error paths are set only by the directory method below.
        configuration.setMisaRiaMicroserviceAdditionalConfigurationFromMainServer(
                new MisaRiaMicroserviceAdditionalConfigurationFromMainServer());
        return configuration;
    }

    /**
     * Sets the microservice's own memory-error and archive directories, &lt;root&gt;/&lt;name&gt;,
     * under the roots of main.yml JVM_MEMORY_ERRORS_KEEPER (or the default ones), and creates them.
     */
    public static void addAdditionalInformationFromAndOnMainServerToMisaRiaMicroserviceConfigurationAndCreateNeededDirectories(
            MisaRiaMicroserviceConfiguration configuration) throws MisaRiaConfigurationUtilException {
        // Both checks come first because the name is the last path element of both directories
        // built below.
        if (configuration == null || configuration.getMicroserviceName() == null) {
            throw new MisaRiaConfigurationUtilException("microservice configuration or its name is null");
        }
        String microserviceName = configuration.getMicroserviceName();
        String errorsRoot = null;
        String archiveRoot = null;
        // Null when the main server has no configuration or no process manager section; in that
        // case both default roots below are used.
        MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration keeper = getMemoryErrorsKeeperConfiguration();
        if (keeper != null) {
            errorsRoot = keeper.getPath();
            archiveRoot = keeper.getArchivePath();
        }
        try {
            // An empty path counts as unset, so an empty value in the keeper configuration falls
            // back to the default root just like a missing one.
            if (errorsRoot == null || errorsRoot.equals("")) {
                errorsRoot = MisaRiaFileUtil.getMemoryErrorsPathAndCreateIfDoesNotExits().getCanonicalPath();
            }
            if (archiveRoot == null || archiveRoot.equals("")) {
                archiveRoot = MisaRiaFileUtil.getMemoryErrorsArchivePathAndCreateIfDoesNotExits().getCanonicalPath();
            }
            // The error directory is handled before the archive one, so if the archive call fails
            // the first directory may already exist on disk while the configuration is still
            // unchanged.
            File errorsDirectory = MisaRiaFileUtil.getMicroserviceDirectoryAndCreateIfDoesNotExistsBasedOnGivenPath(errorsRoot, microserviceName);
            File archiveDirectory = MisaRiaFileUtil.getMicroserviceDirectoryAndCreateIfDoesNotExistsBasedOnGivenPath(archiveRoot, microserviceName);

            MisaRiaMicroserviceAdditionalConfigurationFromMainServer additional =
                    configuration.getMisaRiaMicroserviceAdditionalConfigurationFromMainServer();
            // Reuses the object made during generation, so any other values already set on it are
            // kept.
            if (additional == null) {
                additional = new MisaRiaMicroserviceAdditionalConfigurationFromMainServer();
                configuration.setMisaRiaMicroserviceAdditionalConfigurationFromMainServer(additional);
            }
            // Canonical paths are stored, so symbolic links and '..' parts are resolved before
            // they reach the configuration.
            additional.setMemoryErrorsPath(errorsDirectory.getCanonicalPath());
            additional.setMemoryErrorsArchivePath(archiveDirectory.getCanonicalPath());
        } catch (MisaRiaFileUtilException | IOException e) {
            throw new MisaRiaConfigurationUtilException("can not create memory error directories of microservice:" + microserviceName + " caused by:", e);
        }
    }

    /**
     * NATIVE or SERVLET after the configuration file found in the application directory.
     */
    public static MisaRiaMicroserviceType getMicroserviceType(String microserviceName) throws MisaRiaConfigurationUtilException {
        // Reads the application directory again through getCommonMicroserviceType, so the same
        // file rules and errors apply, then maps to the interfaces enum by comparing configuration
        // file names.
        String fileName = getCommonMicroserviceType(microserviceName).getConfigurationFileName();
        for (MisaRiaMicroserviceType type : MisaRiaMicroserviceType.values()) {
            if (fileName.equals(type.getConfigurationFileName())) {
                return type;
            }
        }
        // Reached only when the two enums disagree on their file names, never because of the file
        // contents.
        throw new MisaRiaConfigurationUtilException("no microservice type has configuration file:" + fileName);
    }

    /**
     * Keeps the servlet context path that the started microservice reported in its configuration on
     * the main server.
     */
    public static void setNegotiatedContextNameInMicroserviceConfigurationOnMainServerSide(String microserviceName,
            String contextPath) throws MisaRiaConfigurationUtilException {
        // The configuration is taken from the main server container, not from a parameter, so the
        // change lands on the instance the container holds.
        MisaRiaMicroserviceConfiguration configuration =
                MisaRiaMainServerContainer.getInstance().getMisaRiaMicroserviceConfiguration(microserviceName);
        if (configuration == null) {
            throw new MisaRiaConfigurationUtilException("main server has no configuration of microservice:" + microserviceName);
        }
        // Stored as given; a null context path is not rejected and overwrites any earlier value.
        configuration.setNegotiatedContextName(contextPath);
    }

    /**
     * Checks every type instead of stopping at the first match, so a directory holding both files
     * fails rather than quietly taking whichever enum value comes first; isFile also ignores a
     * sub-directory that carries a configuration file name.
     */
    private static MisaRiaCommonMicroserviceType getCommonMicroserviceType(String microserviceName)
            throws MisaRiaConfigurationUtilException {
        File directory;
        try {
            directory = MisaRiaFileUtil.getMicroserviceDirectoryBeforeStartApplicationContainer(microserviceName);
        } catch (MisaRiaFileUtilException e) {
            throw new MisaRiaConfigurationUtilException("can not find directory of microservice:" + microserviceName + " caused by:", e);
        }
        MisaRiaCommonMicroserviceType found = null;
        for (MisaRiaCommonMicroserviceType type : MisaRiaCommonMicroserviceType.values()) {
            if (new File(directory, type.getConfigurationFileName()).isFile()) {
                if (found != null) {
                    throw new MisaRiaConfigurationUtilException("microservice:" + microserviceName + " has both "
                            + found.getConfigurationFileName() + " and " + type.getConfigurationFileName());
                }
                found = type;
            }
        }
        // No known file found at all is an error as well, with the absolute directory path in the
        // message.
        if (found == null) {
            throw new MisaRiaConfigurationUtilException("microservice:" + microserviceName + " has no configuration file in:"
                    + directory.getAbsolutePath());
        }
        return found;
    }

    /**
     * Any level may be absent; a null at any level tells the caller to use the default roots, not
     * that something failed.
     */
    private static MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration getMemoryErrorsKeeperConfiguration() {
        MisaRiaMainServerConfiguration mainServerConfiguration = MisaRiaMainServerContainer.getInstance().getMisaRiaMainServerConfiguration();
        if (mainServerConfiguration == null) {
            return null;
        }
        MisaRiaMainServerProcessManagerConfiguration processManagerConfiguration =
                mainServerConfiguration.getMisaRiaMainServerProcessManagerConfiguration();
        if (processManagerConfiguration == null) {
            return null;
        }
        return processManagerConfiguration.getMisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration();
    }

    private static MisaRiaMicroservicePropertiesConfiguration getPropertiesConfiguration(Map map)
            throws MisaRiaConfigurationUtilException {
        MisaRiaMicroservicePropertiesConfiguration properties = new MisaRiaMicroservicePropertiesConfiguration();
        // Whitespace-only options such as '   ' count as missing, while a non-blank value is
        // stored untrimmed.
        String primaryJvmOptions = getString(map, "primaryJvmOptions", null);
        if (primaryJvmOptions == null || primaryJvmOptions.trim().equals("")) {
            throw new MisaRiaConfigurationUtilException("key PROPERTIES.primaryJvmOptions is required");
        }
        properties.setPrimaryJvmOptions(primaryJvmOptions);
        // The default is the primary value itself: primaryJvmOptions set to -Xmx512m with no
        // secondaryJvmOptions gives -Xmx512m for both.
        properties.setSecondaryJvmOptions(getString(map, "secondaryJvmOptions", primaryJvmOptions));
        properties.setPlatformVersion(getString(map, "platformVersion", null));
        properties.setApplicationContainerProducerClassName(getString(map, "applicationContainerProducerClassName", null));
        // Absent keys among these four string values simply stay null in the properties object.
        properties.setJavaExecutablePath(getString(map, "javaExecutablePath", null));
        properties.setAdditionalClassPath(getString(map, "additionalClassPath", null));
        properties.setStartOnMainServerInitialize(getBoolean(map, "isStartOnMainServerInitialize", true));
        properties.setPriorityStartOnMainServerInitialize(getInt(map, "priorityStartOnMainServerInitialize", 0));
        // All waits and timeouts are ints in milliseconds, so 90000 is 90 seconds, 65000 is 65
        // seconds and 30000 is 30 seconds.
        properties.setWaitForProcessInitResponseTimeInMillis(getInt(map, "waitForProcessInitResponseTimeInMillis", 90000));
        properties.setWaitForProcessStartResponseTimeInMillis(getInt(map, "waitForProcessStartResponseTimeInMillis", 65000));
        properties.setWaitForProcessDestroyResponseTimeInMillis(getInt(map, "waitForProcessDestroyResponseTimeInMillis", 30000));
        properties.setStartLogMode(getString(map, "startLogMode", "INFO"));
        properties.setArchiveOnStart(getBoolean(map, "isArchiveOnStart", false));
        properties.setAllFilesToJVMAppClassLoader(getBoolean(map, "isAllFilesToJVMAppClassLoader", false));
        properties.setHeapDump(getBoolean(map, "isHeapDump", false));
        properties.setJmxEnabled(getBoolean(map, "isJmxEnabled", false));
        properties.setJmxOptions(getString(map, "jmxOptions", null));
        properties.setCheckAvailableScript(getString(map, "checkAvailableScript", null));
        properties.setMaxProbeCount(getInt(map, "maxProbeCount", 3));
        properties.setPercentageIncrease(getInt(map, "percentageIncrease", 20));
        properties.setConnectionSocketTimeoutInMillis(getInt(map, "connectionSocketTimeoutInMillis", 1000));
        properties.setReadTimeoutInMillis(getInt(map, "readTimeoutInMillis", 30000));
        properties.setKeepAlive(getBoolean(map, "isKeepAlive", false));
        properties.setOOBInline(getBoolean(map, "isOOBInline", false));
        properties.setTcpNoDelay(getBoolean(map, "isTcpNoDelay", false));
        properties.setReuseAddress(getBoolean(map, "isReuseAddress", false));
        // For these four socket settings 0 is both the default and the value stored when the key
        // is absent.
        properties.setSendBufferSize(getInt(map, "sendBufferSize", 0));
        properties.setReceiveBufferSize(getInt(map, "receiveBufferSize", 0));
        properties.setSoLinger(getInt(map, "soLinger", 0));
        properties.setTrafficClass(getInt(map, "trafficClass", 0));
        return properties;
    }

    private static MisaRiaServletMicroserviceServerConfiguration getServletServerConfiguration(Map map)
            throws MisaRiaConfigurationUtilException {
        MisaRiaServletMicroserviceServerConfiguration servletServer = new MisaRiaServletMicroserviceServerConfiguration();
        // A null section leaves the object as constructed, with none of its setters called.
        if (map != null) {
            servletServer.setHttpPrimaryPort(getInt(map, "httpPrimaryPort", 0));
            servletServer.setHttpSecondaryPort(getInt(map, "httpSecondaryPort", 0));
            servletServer.setTempPath(getString(map, "tempPath", null));
        }
        return servletServer;
    }

    /**
     * A section key present with no value gives null from get and is treated as missing; a section
     * that is not a map is refused because every getter needs key lookups.
     */
    private static Map getSection(Map configurationMap, String name, boolean required) throws MisaRiaConfigurationUtilException {
        Object section = configurationMap.get(name);
        if (section == null) {
            if (required) {
                throw new MisaRiaConfigurationUtilException("section " + name + " is required");
            }
            return null;
        }
        if (!(section instanceof Map)) {
            throw new MisaRiaConfigurationUtilException("section " + name + " must be a map of keys");
        }
        return (Map) section;
    }

    /**
     * Only a missing or null value gets the default; an empty string is returned as it is, and a
     * non-String value such as an Integer is rejected rather than turned into text.
     */
    private static String getString(Map map, String key, String defaultValue) throws MisaRiaConfigurationUtilException {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof String)) {
            throw new MisaRiaConfigurationUtilException("key " + key + " must be a string but is:" + value);
        }
        return (String) value;
    }

    /**
     * Only Integer is accepted, so a quoted '8080' or a decimal is rejected; no range check is
     * done, so a negative timeout passes through.
     */
    private static int getInt(Map map, String key, int defaultValue) throws MisaRiaConfigurationUtilException {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof Integer)) {
            throw new MisaRiaConfigurationUtilException("key " + key + " must be an integer but is:" + value);
        }
        return (Integer) value;
    }

    /**
     * Only Boolean is accepted, so the string 'true' is rejected; the default covers missing or
     * null values only.
     */
    private static boolean getBoolean(Map map, String key, boolean defaultValue) throws MisaRiaConfigurationUtilException {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof Boolean)) {
            throw new MisaRiaConfigurationUtilException("key " + key + " must be true or false but is:" + value);
        }
        return (Boolean) value;
    }
}
