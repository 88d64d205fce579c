/*
 * Builds the main server's configuration object tree from a nested map. The map is either read
 * through MisaRiaFileCommonUtil.getMapFromYmlFile from the main server configuration directory or
 * passed in by the caller, and the two public entry points store the finished tree in the
 * MisaRiaMainServerContainer singleton. The map overload first reads the node peers and the zone
 * and main server names. It then hands the same top-level map to one private builder per section:
 * process manager, initializing logger, monitoring manager, entry point secure info, properties
 * and microservice load balancer settings. Each builder reads required keys with MisaRiaUtil's
 * validating read and optional directory keys with the non-validating one, substituting
 * MisaRiaFileUtil default paths when those are absent. Failures usually surface as
 * MisaRiaConfigurationUtilException, often wrapped more than once, but some cast errors escape
 * unwrapped.
 */
package com.misaria.impl.util.configuration.main;

import com.misaria.common.configuration.main.MisaRiaMainServerConfiguration;
import com.misaria.common.configuration.main.entrypointssecureinfo.MisaRiaMainServerEntryPointsSecureInfo;
import com.misaria.common.configuration.main.initializinglogger.MisaRiaMainServerInitializingLoggerConfiguration;
import com.misaria.common.configuration.main.microservicesloadbalancersettings.MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration;
import com.misaria.common.configuration.main.microservicesloadbalancersettings.externalconnections.MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration;
import com.misaria.common.configuration.main.monitoringmanager.MisaRiaMainServerMonitoringManagerConfiguration;
import com.misaria.common.configuration.main.processmanager.MisaRiaMainServerProcessManagerConfiguration;
import com.misaria.common.configuration.main.processmanager.jvmmemoryerrorskeeper.MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration;
import com.misaria.common.configuration.main.processmanager.osprocesseskeeper.MisaRiaProcessManagerOSProcessesKeeperConfiguration;
import com.misaria.common.configuration.main.properties.MisaRiaMainServerPropertiesConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.common.enums.main.MisaRiaCommonMainServerType;
import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.configuration.exception.MisaRiaConfigurationUtilException;
import com.misaria.impl.util.exception.MisaRiaUtilException;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.file.main.MisaRiaFileMainServerUtil;

import java.io.File;
import java.util.LinkedList;
import java.util.Map;

/**
 * Static helper that turns the main server configuration map into a MisaRiaMainServerConfiguration
 * tree and can publish it to the MisaRiaMainServerContainer singleton. The private constructor
 * keeps it from being instantiated.
 */
public class MisaRiaMainServerConfigurationUtil {
    private MisaRiaMainServerConfigurationUtil(){}

    /**
     * Builds the whole tree first and only then stores it in the container, so if any section
     * fails the container is not touched and nothing is returned. A
     * MisaRiaConfigurationUtilException from the build gets one more wrapping layer here, while
     * unchecked exceptions pass through untouched.
     */
    public static MisaRiaMainServerConfiguration generateAndSetToMainServerContainerMainServerConfigurationBasedOnConfigurationFile(String configurationFileName)throws MisaRiaConfigurationUtilException{
        try{
            MisaRiaMainServerConfiguration misaRiaMainServerConfiguration = generateMisaRiaMainServerConfiguration(configurationFileName);
            MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
            misaRiaMainServerContainer.setMisaRiaMainServerConfiguration(misaRiaMainServerConfiguration);
            return misaRiaMainServerConfiguration;
        }
        catch(MisaRiaConfigurationUtilException e){
            throw new MisaRiaConfigurationUtilException("an error occurred during reading main server configuration file caused by:",e);
        }
    }

    /**
     * Same flow as the file variant but starting from a map the caller has already parsed, so
     * there is no file-read step before the build.
     */
    public static MisaRiaMainServerConfiguration generateAndSetToMainServerContainerMainServerConfigurationBasedOnConfigurationMap(Map configurationMap)throws MisaRiaConfigurationUtilException{
        try{
            MisaRiaMainServerConfiguration misaRiaMainServerConfiguration = generateMisaRiaMainServerConfiguration(configurationMap);
            MisaRiaMainServerContainer misaRiaMainServerContainer = MisaRiaMainServerContainer.getInstance();
            misaRiaMainServerContainer.setMisaRiaMainServerConfiguration(misaRiaMainServerConfiguration);
            return misaRiaMainServerConfiguration;
        }
        catch(MisaRiaConfigurationUtilException e){
            throw new MisaRiaConfigurationUtilException("an error occurred during reading main server configuration map caused by:",e);
        }
    }

    /**
     * configurationFileName is joined to the main server configuration directory with new
     * File(parent, child), so callers pass a name inside that directory rather than a full path.
     * Only the file read's MisaRiaFileUtilException is caught here, and errors from the map
     * overload leave unchanged.
     */
    private static MisaRiaMainServerConfiguration generateMisaRiaMainServerConfiguration(String configurationFileName)
                throws MisaRiaConfigurationUtilException{
        try{

            MisaRiaMainServerConfiguration misaRiaMainServerConfiguration = null;
            // The map comes from the given file in the main server's configuration directory.
            Map configurationMap = MisaRiaFileCommonUtil.getMapFromYmlFile(
                    new File(MisaRiaFileMainServerUtil.getMainServerConfigurationDirectory(), configurationFileName));

            misaRiaMainServerConfiguration = generateMisaRiaMainServerConfiguration(configurationMap);

            return misaRiaMainServerConfiguration;
        }
        catch(MisaRiaFileUtilException e){
            // The file name goes into the message so that a missing or unreadable file can be
            // identified from the exception alone.
            throw new MisaRiaConfigurationUtilException("an error occurred during reading main server configuration file:"+configurationFileName+" caused by:",e);
        }

    }

    /**
     * Builds every section from the same map. Keys read with getValueWithValidateFromMap are
     * treated as required. Keys read with getValueWithoutValidateFromMap may come back null, and
     * the builders then fall back to a default. Each create* method throws its own
     * MisaRiaConfigurationUtilException. That passes through the catch below unwrapped, because
     * only MisaRiaUtilException is caught there.
     */
    private static MisaRiaMainServerConfiguration generateMisaRiaMainServerConfiguration(Map configurationMap)
            throws MisaRiaConfigurationUtilException {

        try{

            MisaRiaMainServerConfiguration misaRiaMainServerConfiguration = new MisaRiaMainServerConfiguration();

            //set main server source configuration map
            misaRiaMainServerConfiguration.setSourceConfigurationMap(configurationMap);


            // Node peers are read first, so a malformed NODE_PEERS entry fails the build before
            // the ZONE and MAIN_SERVER keys are even looked at.
            MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations
                    = getMisaRiaMainServerInZoneConfigurations(configurationMap);

            //get zone and main server details
            Map<String,String> zoneMap = (Map)MisaRiaUtil.getValueWithValidateFromMap("ZONE",configurationMap);
            // ZONE and MAIN_SERVER are required sub-maps. Their casts, and the String casts below,
            // sit outside any catch for ClassCastException, so a section or value of the wrong
            // type escapes this method as an unchecked exception instead of being wrapped.
            Map<String,String> mainServerMap = (Map)MisaRiaUtil.getValueWithValidateFromMap("MAIN_SERVER",configurationMap);


            // Both sections use the same key, name: ZONE.name becomes the zone name and
            // MAIN_SERVER.name the main server name, and location is a further required
            // MAIN_SERVER entry.
            String zoneName = (String)MisaRiaUtil.getValueWithValidateFromMap("name",zoneMap);
            String mainServerName = (String)MisaRiaUtil.getValueWithValidateFromMap("name",mainServerMap);
            String location = (String)MisaRiaUtil.getValueWithValidateFromMap("location",mainServerMap);

            // These setters run only after all reads above succeed, and the object is returned
            // only after every section below builds, so callers never receive a partly filled
            // configuration.
            misaRiaMainServerConfiguration.setMisaRiaMainServersInZone(misaRiaMainServerInZoneConfigurations);
            misaRiaMainServerConfiguration.setZoneName(zoneName);
            misaRiaMainServerConfiguration.setMainServerName(mainServerName);
            misaRiaMainServerConfiguration.setLocation(location);

            // Sections are built in this order, and each reads its own top-level key from the same
            // map. The first failing section stops the build, so later sections are not validated
            // in that run.
            misaRiaMainServerConfiguration.setMisaRiaMainServerProcessManagerConfiguration(
                    createMisaRiaMainServerProcessManagerConfiguration(configurationMap));


            //main server initializing logger
            misaRiaMainServerConfiguration.setMisaRiaMainServerInitializingLoggerConfiguration(
                    createMisaRiaMainServerInitializingLoggerConfiguration(configurationMap));


            misaRiaMainServerConfiguration.setMisaRiaMainServerMonitoringManagerConfiguration(
                    createMisaRiaMainServerMonitoringManagerConfiguration(configurationMap));


            misaRiaMainServerConfiguration.setMisaRiaMainServerEntryPointsSecureInfo(
                    createMisaRiaMainServerEntryPointsSecureInfo(configurationMap));


            misaRiaMainServerConfiguration.setMisaRiaMainServerPropertiesConfiguration(
                    createMisaRiaMainServerPropertiesConfiguration(configurationMap));

            //create MICROSERVICES_LOAD_BALANCER_SETTINGS section
            misaRiaMainServerConfiguration
                    .setMisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration(
                            createMisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration(configurationMap));

            return misaRiaMainServerConfiguration;
        }
        catch(MisaRiaUtilException e){
            // Reached for required-key failures in ZONE or MAIN_SERVER. The section builders
            // already throw MisaRiaConfigurationUtilException, which this catch does not touch.
            throw new MisaRiaConfigurationUtilException("an error occurred during reading main server configuration map caused by:",e);
        }

    }


    /**
     * Each NODE_PEERS entry maps a peer node name to a sub-map holding ip and four required ports:
     * jlrmcPort, queuePort, transmissionPort and informationPort. The result follows the entrySet
     * iteration order of that map and is never null. Example: NODE_PEERS with nodes n1 and n2
     * yields a two-element array, one MisaRiaMainServerInZoneConfiguration per node, each named by
     * its key.
     */
    private static MisaRiaMainServerInZoneConfiguration[] getMisaRiaMainServerInZoneConfigurations(
            Map<String,Map> configurationMap)throws MisaRiaConfigurationUtilException{

        try{

            LinkedList<MisaRiaMainServerInZoneConfiguration> otherMainServersInZoneList = null;
            //if there aren't other main server in zone (server nodes are de facto other main server in zone)
            Map<String,Map> otherMainServersInZoneMap = configurationMap.get("NODE_PEERS");

            // A missing or empty NODE_PEERS section is not an error. The method returns a
            // zero-length array, so callers can loop over the result without a null check.
            if(otherMainServersInZoneMap == null || otherMainServersInZoneMap.size() == 0) {
                return new MisaRiaMainServerInZoneConfiguration[0];
            }


            //has other main server in zone (server nodes are de facto other main server in zone)
            otherMainServersInZoneList = new LinkedList<MisaRiaMainServerInZoneConfiguration>();

            for(Map.Entry<String,Map> entryOtherMainServersInZoneMap: otherMainServersInZoneMap.entrySet()){

                String mainServerNodeName = entryOtherMainServersInZoneMap.getKey();
                // The map is typed Map<String,Map> only through an unchecked conversion. A peer
                // value that is not a map fails here with ClassCastException, which the outer
                // catch wraps.
                Map<String,String> mainServerNodeMap = entryOtherMainServersInZoneMap.getValue();

                try{
                    //getting values for each main server (server node)
                    String ip = (String)MisaRiaUtil.getValueWithValidateFromMap("ip",mainServerNodeMap);
                    // Ports are cast to Integer and unboxed into int. A value stored as the String
                    // "8080" fails with ClassCastException, and that is caught by the outer catch,
                    // not the inner one, which only handles MisaRiaUtilException.
                    int jlrmcPort = (Integer)MisaRiaUtil.getValueWithValidateFromMap("jlrmcPort",mainServerNodeMap);
                    int queuePort = (Integer)MisaRiaUtil.getValueWithValidateFromMap("queuePort",mainServerNodeMap);
                    int transmissionPort = (Integer)MisaRiaUtil.getValueWithValidateFromMap("transmissionPort",mainServerNodeMap);
                    int informationPort = (Integer)MisaRiaUtil.getValueWithValidateFromMap("informationPort",mainServerNodeMap);


                    otherMainServersInZoneList.addLast(
                            new MisaRiaMainServerInZoneConfiguration(mainServerNodeName,ip,
                                    jlrmcPort,queuePort,transmissionPort, informationPort));

                }
                catch(MisaRiaUtilException e){
                    // This exception is itself caught by the outer catch(Exception) below, so a
                    // missing peer key reaches the caller wrapped twice.
                    throw new MisaRiaConfigurationUtilException("can not find configuration server details caused by:",e);
                }
            }
            // Passing a zero-length array lets toArray allocate one of the right size; with three
            // peers the result has length 3.
            MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations =
            otherMainServersInZoneList.toArray(new MisaRiaMainServerInZoneConfiguration[]{});

            return misaRiaMainServerInZoneConfigurations;


        }
        catch(Exception e){
            // Wraps everything else raised while reading peers, including the inner exception
            // above and any cast or unboxing failure.
            throw new MisaRiaConfigurationUtilException("an unexpected error occurred during getting MisaRiaMainServerInZoneConfiguration array structure caused by:",e);
        }

    }

    /**
     * Builds PROCESS_MANAGER with its two keepers. Directories given explicitly must already exist
     * and are stored exactly as written. Defaults come from MisaRiaFileUtil and are stored as
     * canonical paths. Every failure, including a missing directory, comes out wrapped in the
     * single exception at the end.
     */
    private static MisaRiaMainServerProcessManagerConfiguration createMisaRiaMainServerProcessManagerConfiguration(
            Map configurationMap)throws MisaRiaConfigurationUtilException{
        try{
            MisaRiaMainServerProcessManagerConfiguration misaRiaMainServerProcessManagerConfiguration =
                    new MisaRiaMainServerProcessManagerConfiguration();

            // PROCESS_MANAGER and both keeper sub-maps below are required, while every directory
            // key inside them is optional and falls back to a default.
            Map processManagerMap
                    = (Map)MisaRiaUtil.getValueWithValidateFromMap("PROCESS_MANAGER",configurationMap);

            // Required Boolean. A value such as the String "true" would fail the cast and be
            // wrapped by the catch at the end of this method.
            Boolean isCheckAvailableOSMemoryOnMicroservicesStart
                    = (Boolean)MisaRiaUtil.getValueWithValidateFromMap("isCheckAvailableOSMemoryOnMicroservicesStart",processManagerMap);
            misaRiaMainServerProcessManagerConfiguration
                    .setCheckAvailableOSMemoryOnMicroservicesStart(isCheckAvailableOSMemoryOnMicroservicesStart);
            // Stored as given, with no range check on the offset here.
            Integer microservicesPortOffset
                    = (Integer)MisaRiaUtil.getValueWithValidateFromMap("microservicesPortOffset",processManagerMap);
            misaRiaMainServerProcessManagerConfiguration.setMicroservicesPortOffset(microservicesPortOffset);

            Map processManagerOSProcessConfigurationMap = (Map)MisaRiaUtil.getValueWithValidateFromMap("OS_PROCESSES_KEEPER",processManagerMap);
            //create MisaRiaProcessManagerOSProcessesKeeperConfiguration
            Boolean isCheckOSProcessAlive = (Boolean)MisaRiaUtil.getValueWithValidateFromMap("isCheckOSProcessAlive",processManagerOSProcessConfigurationMap);
            // The interval is not checked for zero or negative values here.
            Integer osProcessHowOftenCheckingProcessInMillis = (Integer)MisaRiaUtil.getValueWithValidateFromMap("howOftenCheckingProcessInMillis",processManagerOSProcessConfigurationMap);

            MisaRiaProcessManagerOSProcessesKeeperConfiguration misaRiaProcessManagerOSProcessesKeeperConfiguration
                    = new MisaRiaProcessManagerOSProcessesKeeperConfiguration();

            misaRiaProcessManagerOSProcessesKeeperConfiguration.setCheckOSProcessAlive(isCheckOSProcessAlive);
            misaRiaProcessManagerOSProcessesKeeperConfiguration.setHowOftenCheckingProcessInMillis(osProcessHowOftenCheckingProcessInMillis);

            //check path and apply default if does not exits
            String logPath = (String)MisaRiaUtil.getValueWithoutValidateFromMap("logPath",processManagerOSProcessConfigurationMap);
            //log path (can be set explicitly within configuration file)
            if(logPath != null) {
                // An explicit logPath is checked before any default is considered. If that
                // directory is absent the build fails instead of falling back to the default.
                if (MisaRiaFileUtil.isDirectoryExists(logPath) == false) {
                    throw new MisaRiaConfigurationUtilException("defined process keeper log path:"+logPath+" does not exists");
                }
            }
            // Reached only when logPath was not configured, because a configured one either passed
            // the check above or threw. getCanonicalPath can throw IOException, which the final
            // catch wraps.
            if(logPath == null){
                File logPathAsFile = MisaRiaFileUtil.getProcessStartLogPath();
                logPath = logPathAsFile.getCanonicalPath();
            }

            misaRiaProcessManagerOSProcessesKeeperConfiguration.setLogPath(logPath);

            misaRiaMainServerProcessManagerConfiguration.setMisaRiaProcessManagerOSProcessesKeeperConfiguration(
                    misaRiaProcessManagerOSProcessesKeeperConfiguration);

            // JVM_MEMORY_ERRORS_KEEPER has its own howOftenCheckingProcessInMillis key,
            // independent of the one in OS_PROCESSES_KEEPER, so the two keepers can run at
            // different intervals.
            Map processManagerMemoryErrorsConfigurationMap = (Map)MisaRiaUtil.getValueWithValidateFromMap("JVM_MEMORY_ERRORS_KEEPER",processManagerMap);
            //create MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration

            Integer memoryErrorsHowOftenCheckingProcessInMillis = (Integer)MisaRiaUtil.getValueWithValidateFromMap("howOftenCheckingProcessInMillis",processManagerMemoryErrorsConfigurationMap);
            Boolean isCheckMemoryErrors = (Boolean)MisaRiaUtil.getValueWithValidateFromMap("isCheckMemoryErrors",processManagerMemoryErrorsConfigurationMap);

            MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration =
                    new MisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration();
            misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration.setCheckMemoryErrors(isCheckMemoryErrors);
            misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration.setHowOftenCheckingProcessInMillis(memoryErrorsHowOftenCheckingProcessInMillis);

            //check memory path, archive memory path and apply default if does not exits

            //memory path
            String path = null;
            //archive memory path
            String archivePath = null;
            //heap dump path
            String heapDumpPath = null;
            //memory restart path
            String restartLogPath = null;

            //memory path (can be set explicitly within configuration file)
            path = (String)MisaRiaUtil.getValueWithoutValidateFromMap("logPath",processManagerMemoryErrorsConfigurationMap);
            // Both explicit paths, logPath and archiveLogPath, are checked before either default
            // is resolved. A bad archiveLogPath therefore fails the build before any default
            // helper below is called.
            if(path != null) {
                if (MisaRiaFileUtil.isDirectoryExists(path) == false) {
                    throw new MisaRiaConfigurationUtilException("defined memory error log path:"+path+" does not exists");
                }
            }

            //archive memory path (can be set explicitly within configuration file)
            archivePath = (String)MisaRiaUtil.getValueWithoutValidateFromMap("archiveLogPath",processManagerMemoryErrorsConfigurationMap);
            if(archivePath != null){
                if(MisaRiaFileUtil.isDirectoryExists(archivePath) == false){
                    throw new MisaRiaConfigurationUtilException("defined memory error archive path:"+archivePath+" does not exists");
                }

            }

            // Defaults are applied independently: configuring only logPath still resolves
            // archivePath from MisaRiaFileUtil, and the reverse also holds.
            if(path == null){
                File memoryErrorsPathAsFile = MisaRiaFileUtil.getMemoryErrorsPathAndCreateIfDoesNotExits();
                path =  memoryErrorsPathAsFile.getCanonicalPath();
            }
            if(archivePath == null){
                File memoryErrorsArchivePathAsFile = MisaRiaFileUtil.getMemoryErrorsArchivePathAndCreateIfDoesNotExits();
                archivePath = memoryErrorsArchivePathAsFile.getCanonicalPath();
            }

            //heap dump path is always the memory errors path
            heapDumpPath = path;

            //restart log path
            restartLogPath = (String)MisaRiaUtil.getValueWithoutValidateFromMap("restartLogPath",processManagerMemoryErrorsConfigurationMap);
            //check if exits
            if(restartLogPath != null && MisaRiaFileUtil.isDirectoryExists(restartLogPath) == false){
                // restartLogPath follows the same rule as the other paths: an explicit value must
                // name an existing directory, here checked in one combined condition.
                throw new MisaRiaConfigurationUtilException("defined memory error restartLogPath:"+restartLogPath+" does not exists");
            }

            //if not explicitly set use default restart log path
            if(restartLogPath == null){
                File restartLogPathAsFile = MisaRiaFileUtil.getMemoryRestartLogPath();
                restartLogPath =  restartLogPathAsFile.getCanonicalPath();
            }


            // Because heapDumpPath copies path after its default is applied, a configured logPath
            // also decides where heap dumps go. This method reads no separate key for it.
            misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration.setPath(path);
            misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration.setArchivePath(archivePath);
            misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration.setHeapDumpPath(heapDumpPath);
            misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration.setRestartLogPath(restartLogPath);

            misaRiaMainServerProcessManagerConfiguration.setMisaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration(
                    misaRiaProcessManagerJvmMemoryErrorsKeeperConfiguration
            );



            return misaRiaMainServerProcessManagerConfiguration;
        }
        catch(Exception e){
            throw new MisaRiaConfigurationUtilException("an unexpected error occurred during creating MisaRiaMainServerMemoryErrorsLogConfiguration structure caused by:",e);
        }
    }

    /**
     * Builds INITIALIZING_LOGGER. The configuration object is created before the try, but it is
     * returned only after every check passes; on failure the caller gets the wrapping exception
     * and never this object.
     */
    private static MisaRiaMainServerInitializingLoggerConfiguration createMisaRiaMainServerInitializingLoggerConfiguration(
            Map configurationMap
    )throws MisaRiaConfigurationUtilException{
        MisaRiaMainServerInitializingLoggerConfiguration misaRiaMainServerInitializingLoggerConfiguration =
                new MisaRiaMainServerInitializingLoggerConfiguration();
        try{

            Map loggerSettingsMap = (Map)MisaRiaUtil.getValueWithValidateFromMap("INITIALIZING_LOGGER",configurationMap);

            //check directory path and apply default if not defined
            String directoryPath = (String)MisaRiaUtil.getValueWithoutValidateFromMap("directoryPath",loggerSettingsMap);

            // A configured directoryPath must already exist. Only an absent key leads to the
            // default directory, which is stored as a canonical path.
            if(directoryPath != null) {
                if (MisaRiaFileUtil.isDirectoryExists(directoryPath) == false) {
                    throw new MisaRiaConfigurationUtilException("defined directory path:"+directoryPath+" does not exists");
                }
            }
            if(directoryPath == null){
                File directoryPathAsFile = MisaRiaFileUtil.getInitializingLoggerDirectoryAndCreateIfDoesNotExits();
                directoryPath = directoryPathAsFile.getCanonicalPath();
            }

            //file name
            String fileName = (String)MisaRiaUtil.getValueWithValidateFromMap("fileName",loggerSettingsMap);
            String fileExtension = (String)MisaRiaUtil.getValueWithValidateFromMap("fileExtension",loggerSettingsMap);
            int fileSizeInMB = (Integer)MisaRiaUtil.getValueWithValidateFromMap("fileSizeInMB",loggerSettingsMap);
            // In effect only negative values are rejected, because an int can never be greater
            // than Integer.MAX_VALUE. Example: fileSizeInMB of -5 throws, while 0 and 10 both
            // pass.
            if(fileSizeInMB < 0 || fileSizeInMB > Integer.MAX_VALUE ){
                // The IllegalArgumentException is not thrown to callers directly. The catch below
                // converts it into MisaRiaConfigurationUtilException.
                throw new IllegalArgumentException("fileSizeInMB parameter in configuration must be between 1 and:"+Integer.MAX_VALUE);
            }
            int maxFiles = (Integer)MisaRiaUtil.getValueWithValidateFromMap("maxFiles",loggerSettingsMap);
            // Same effective rule for maxFiles: -1 is rejected, and 0 passes.
            if(maxFiles < 0 || maxFiles > Integer.MAX_VALUE ){
                throw new IllegalArgumentException("maxFiles parameter in configuration must be between 1 and:"+Integer.MAX_VALUE);
            }


            misaRiaMainServerInitializingLoggerConfiguration.setDirectoryPath(directoryPath);
            misaRiaMainServerInitializingLoggerConfiguration.setFileExtension(fileExtension);
            misaRiaMainServerInitializingLoggerConfiguration.setFileName(fileName);
            misaRiaMainServerInitializingLoggerConfiguration.setFileSizeInMB(fileSizeInMB);
            misaRiaMainServerInitializingLoggerConfiguration.setMaxFiles(maxFiles);

            return misaRiaMainServerInitializingLoggerConfiguration;
        }
        catch(Exception e){
            throw new MisaRiaConfigurationUtilException("an unexpected error occurred during creating MisaRiaMainServerInitializingLoggerConfiguration structure caused by:",e);
        }

    }


    /**
     * Builds MONITORING_MANAGER from two required keys. Unlike the secure info and properties
     * builders, this one catches Exception, so a value of the wrong type is also wrapped into
     * MisaRiaConfigurationUtilException.
     */
    private static MisaRiaMainServerMonitoringManagerConfiguration createMisaRiaMainServerMonitoringManagerConfiguration(Map configurationMap)
            throws MisaRiaConfigurationUtilException{

        try{
            Map monitoringManagerMap
                    = (Map)MisaRiaUtil.getValueWithValidateFromMap("MONITORING_MANAGER",configurationMap);

            // Stored unchecked, so a zero or negative refresh interval is not rejected here.
            Integer howOftenRefreshAllEnvironmentStateInMillis
                    = (Integer)MisaRiaUtil.getValueWithValidateFromMap("howOftenRefreshAllEnvironmentStateInMillis",monitoringManagerMap);

            Boolean isJMXEnable = (Boolean)MisaRiaUtil.getValueWithValidateFromMap("isJMXEnable",monitoringManagerMap);

            MisaRiaMainServerMonitoringManagerConfiguration misaRiaMainServerMonitoringManagerConfiguration =
                    new MisaRiaMainServerMonitoringManagerConfiguration();

            misaRiaMainServerMonitoringManagerConfiguration.setHowOftenRefreshAllEnvironmentStateInMillis(howOftenRefreshAllEnvironmentStateInMillis);
            misaRiaMainServerMonitoringManagerConfiguration.setJMXEnable(isJMXEnable);

            return misaRiaMainServerMonitoringManagerConfiguration;
        }
        catch(Exception e){
            throw new MisaRiaConfigurationUtilException("an unexpected error occurred during creating MisaRiaMainServerMonitoringManagerConfiguration structure caused by:",e);
        }

    }

    /**
     * Builds ENTRY_POINTS_SECURE_INFO. Only MisaRiaUtilException is wrapped. A non-boolean
     * isServerNameEnable surfaces as ClassCastException.
     */
    private static MisaRiaMainServerEntryPointsSecureInfo createMisaRiaMainServerEntryPointsSecureInfo(Map configurationMap)
            throws MisaRiaConfigurationUtilException{

        try{
            Map entryPointsSecureInfoMap
                    = (Map)MisaRiaUtil.getValueWithValidateFromMap("ENTRY_POINTS_SECURE_INFO",configurationMap);

            // isServerNameEnable is the only key this section reads, and it is required.
            Boolean isServerNameEnable = (Boolean)MisaRiaUtil.getValueWithValidateFromMap("isServerNameEnable",entryPointsSecureInfoMap);



            MisaRiaMainServerEntryPointsSecureInfo misaRiaMainServerEntryPointsSecureInfo =
                    new MisaRiaMainServerEntryPointsSecureInfo();

            misaRiaMainServerEntryPointsSecureInfo.setServerNameEnable(isServerNameEnable);

            return misaRiaMainServerEntryPointsSecureInfo;
        }
        catch(MisaRiaUtilException e){
            throw new MisaRiaConfigurationUtilException("an unexpected error occurred during creating MisaRiaMainServerEntryPointsSecureInfo structure caused by:",e);
        }

    }

    /**
     * Builds PROPERTIES from three required size limits, stored unchanged with no range check. As
     * with the secure info section, only MisaRiaUtilException is wrapped, so a type mismatch
     * propagates as ClassCastException.
     */
    private static MisaRiaMainServerPropertiesConfiguration createMisaRiaMainServerPropertiesConfiguration(Map configurationMap)
            throws MisaRiaConfigurationUtilException{

        try{
            Map propertiesMap
                    = (Map)MisaRiaUtil.getValueWithValidateFromMap("PROPERTIES",configurationMap);

            Integer maxRequestSizeInBytes =
                    (Integer)MisaRiaUtil.getValueWithValidateFromMap("maxRequestSizeInBytes",propertiesMap);
            Integer maxResponseSizeInBytesDuringMicroserviceStart =
                    (Integer)MisaRiaUtil.getValueWithValidateFromMap("maxResponseSizeInBytesDuringMicroserviceStart",propertiesMap);
            Integer binaryProtocolBufferSizeInBytes =
                    (Integer)MisaRiaUtil.getValueWithValidateFromMap("binaryProtocolBufferSizeInBytes",propertiesMap);


            MisaRiaMainServerPropertiesConfiguration misaRiaMainServerPropertiesConfiguration =
                    new MisaRiaMainServerPropertiesConfiguration();

            misaRiaMainServerPropertiesConfiguration.setMaxRequestSizeInBytes(maxRequestSizeInBytes);
            misaRiaMainServerPropertiesConfiguration.setMaxResponseSizeInBytesDuringMicroserviceStart(maxResponseSizeInBytesDuringMicroserviceStart);
            misaRiaMainServerPropertiesConfiguration.setBinaryProtocolBufferSizeInBytes(binaryProtocolBufferSizeInBytes);

            return misaRiaMainServerPropertiesConfiguration;
        }
        catch(MisaRiaUtilException e){
            throw new MisaRiaConfigurationUtilException("an unexpected error occurred during creating MisaRiaMainServerPropertiesConfiguration structure caused by:",e);
        }

    }

    /**
     * Builds MICROSERVICES_LOAD_BALANCER_SETTINGS from four required integers plus an optional
     * EXTERNAL_CONNECTIONS sub-map. When that sub-map is present, it must supply all ten of its
     * keys.
     */
    private static MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration
    createMisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration(
            Map configurationMap)throws MisaRiaConfigurationUtilException{

        MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration
                misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration =
                new MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration();

        // The section is fetched with a plain get outside the try. A value that is not a map
        // throws ClassCastException unwrapped, and an absent section is not reported by name here:
        // the null map is handed to the validating read on the next line.
        Map<String,Map> microservicesLoadBalancerSettingsMap = (Map)configurationMap.get("MICROSERVICES_LOAD_BALANCER_SETTINGS");

        try{

            Integer singleRequestRepeatsAmount
                    = (Integer)MisaRiaUtil.getValueWithValidateFromMap("singleRequestRepeatsAmount",microservicesLoadBalancerSettingsMap);

            Integer howOftenCheckingMicroservicesInMillis
                    = (Integer)MisaRiaUtil.getValueWithValidateFromMap("howOftenCheckingMicroservicesInMillis",microservicesLoadBalancerSettingsMap);

            // Unlike its neighbours, externalHealthCheckPeriod has no unit in its key, and it is
            // stored as given.
            Integer externalHealthCheckPeriod
                    = (Integer)MisaRiaUtil.getValueWithValidateFromMap("externalHealthCheckPeriod",microservicesLoadBalancerSettingsMap);

            Integer externalNodePeersStartCheckDelayInMillis
                    = (Integer)MisaRiaUtil.getValueWithValidateFromMap("externalNodePeersStartCheckDelayInMillis",microservicesLoadBalancerSettingsMap);

            misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration.setSingleRequestRepeatsAmount(singleRequestRepeatsAmount);
            misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration.setHowOftenCheckingMicroservicesInMillis(howOftenCheckingMicroservicesInMillis);
            misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration.setExternalHealthCheckPeriod(externalHealthCheckPeriod);
            misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration.setExternalNodePeersStartCheckDelayInMillis(externalNodePeersStartCheckDelayInMillis);

            // Read with a plain get because the sub-map is optional. When it is absent, no
            // external connections configuration is set, so that field keeps whatever the settings
            // object starts with.
            Map externalConnectionsMap =  microservicesLoadBalancerSettingsMap.get("EXTERNAL_CONNECTIONS");
            //external connections details might not be defined
            if(externalConnectionsMap != null){
                MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration = new MisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration();

                // The key connectionSocketTimeoutInMillis is stored through
                // setConnectionTimeoutInMilliseconds, so searches by key name and by setter name
                // find different strings.
                Integer connectionSocketTimeoutInMillis = (Integer)MisaRiaUtil.getValueWithValidateFromMap("connectionSocketTimeoutInMillis",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setConnectionTimeoutInMilliseconds(connectionSocketTimeoutInMillis);

                Integer readTimeoutInMillis = (Integer)MisaRiaUtil.getValueWithValidateFromMap("readTimeoutInMillis",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setReadTimeoutInMilliseconds(readTimeoutInMillis);

                Boolean isKeepAlive = (Boolean)MisaRiaUtil.getValueWithValidateFromMap("isKeepAlive",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setKeepAlive(isKeepAlive);

                Boolean isOOBInline = (Boolean)MisaRiaUtil.getValueWithValidateFromMap("isOOBInline",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setOOBInline(isOOBInline);

                Boolean isTcpNoDelay = (Boolean)MisaRiaUtil.getValueWithValidateFromMap("isTcpNoDelay",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setTcpNoDelay(isTcpNoDelay);

                Boolean isReuseAddress = (Boolean)MisaRiaUtil.getValueWithValidateFromMap("isReuseAddress",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setReuseAddress(isReuseAddress);

                // Buffer sizes, soLinger and trafficClass are passed through with no range check
                // here.
                Integer sendBufferSize = (Integer)MisaRiaUtil.getValueWithValidateFromMap("sendBufferSize",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setSendBufferSize(sendBufferSize);

                Integer receiveBufferSize = (Integer)MisaRiaUtil.getValueWithValidateFromMap("receiveBufferSize",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setReceiveBufferSize(receiveBufferSize);

                Integer soLinger = (Integer)MisaRiaUtil.getValueWithValidateFromMap("soLinger",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setSoLinger(soLinger);

                Integer trafficClass = (Integer)MisaRiaUtil.getValueWithValidateFromMap("trafficClass",externalConnectionsMap);
                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration.setTrafficClass(trafficClass);

                misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration
                        .setMisaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration(
                                misaRiaMicroservicesLoadBalancerSettingsExternalConnectionsConfiguration
                        );

            }

            return misaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration;
        }
        catch(Exception e){
            // Catches Exception, so missing keys, wrong types and unboxing failures inside the try
            // all come out wrapped. The cast before the try lies outside this catch.
            throw new MisaRiaConfigurationUtilException("an unexpected error occurred during creating MisaRiaMainServerMicroservicesLoadBalancerSettingsConfiguration structure caused by:",e);
        }

    }

    /**
     * Looks up a server type by exact, case-sensitive comparison with getName(), and the first
     * match wins. It returns null when nothing matches, including when name is null. Nothing in
     * the body throws the declared MisaRiaUtilException.
     */
    public static MisaRiaCommonMainServerType getMainServerType(String name) throws MisaRiaUtilException{
        MisaRiaCommonMainServerType foundMainServerType = null;
        // values() returns a fresh array on each call, and the scan is linear over the constants
        // until the first match.
        for(MisaRiaCommonMainServerType mainServerTypeItem: MisaRiaCommonMainServerType.values()){
            if(mainServerTypeItem.getName().equals(name)){
                foundMainServerType = mainServerTypeItem;
                break;
            }
        }
        return foundMainServerType;
    }
}
