/*
 * Builds one microservice's JVM process configuration from its parsed configuration and eight
 * ports handed in by the caller. The method first refuses bad ports, a missing PROPERTIES section
 * or an unknown type. It then maps the ports in order and lets a servlet's own HTTP ports override
 * the first two. Finally it copies JVM options, heap dump, memory and timeout settings, socket
 * options and the temp class path. A missing memory errors path or temp directory raises the
 * producer exception.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.impl;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.configuration.microservice.additional.MisaRiaMicroserviceAdditionalConfigurationFromMainServer;
import com.misaria.common.configuration.microservice.properties.MisaRiaMicroservicePropertiesConfiguration;
import com.misaria.common.configuration.microservice.server.servlet.MisaRiaServletMicroserviceServerConfiguration;
import com.misaria.common.microservice.information.type.MisaRiaCommonMicroserviceType;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.interfaces.MisaRiaMicroserviceToJVMConfigurationProducer;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.interfaces.exception.MisaRiaMicroserviceToJVMConfigurationProducerException;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.memory.MisaRiaMemoryErrorBehaviourSettings;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Builds the JVM process configuration of one microservice from the configuration read from its
 * YAML file (MisaRiaMicroserviceConfigurationUtil). Every microservice gets eight ports, in this
 * order: service, queue, transmission and JMX port, each as a primary and a secondary one, so a
 * restart can start the new process beside the old one. A servlet microservice's HTTP ports
 * (SERVLET_SERVER.httpPrimaryPort / httpSecondaryPort) replace the service ports when set.
 */
public class MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl implements MisaRiaMicroserviceToJVMConfigurationProducer {

    /**
     * Also returned by getPortsAmount, so the caller knows how many ports to allocate.
     */
    private static final int PORTS_AMOUNT = 8;
    /**
     * Every produced configuration names the local host.
     */
    private static final String LOCAL_SERVER_NAME = "localhost";

    private final String microserviceName;
    private final MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration;
    private final MisaRiaLogger misaRiaLogger;

    public MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl(String microserviceName, MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration, MisaRiaLogger misaRiaLogger) {
        this.microserviceName = microserviceName;
        this.misaRiaMicroserviceConfiguration = misaRiaMicroserviceConfiguration;
        this.misaRiaLogger = misaRiaLogger;
    }

    @Override
    public MisaRiaJVMProcessConfiguration produceMisaRiaJVMProcessConfiguration(Integer[] ports, PrintStream printStream) throws MisaRiaMicroserviceToJVMConfigurationProducerException {
        // Refuses a null array, fewer than eight ports, or any null element. For example, {1..7}
        // and {1..7,null} both fail. More than eight ports pass, but only the first eight are
        // mapped.
        if (ports == null || ports.length < PORTS_AMOUNT || Arrays.asList(ports).contains(null)) {
            throw new MisaRiaMicroserviceToJVMConfigurationProducerException("microservice:" + microserviceName + " needs " + PORTS_AMOUNT
                    + " ports but got:" + (ports == null ? null : Arrays.asList(ports)));
        }
        MisaRiaMicroservicePropertiesConfiguration properties = misaRiaMicroserviceConfiguration.getMisaRiaMicroservicePropertiesConfiguration();
        // Checked before the type lookup and before any configuration object is built.
        if (properties == null) {
            throw new MisaRiaMicroserviceToJVMConfigurationProducerException("microservice:" + microserviceName + " has no PROPERTIES configuration");
        }
        // Resolving the type first makes an unknown type fail before any setting is copied.
        MisaRiaMicroserviceType misaRiaMicroserviceType = getMicroserviceType();

        MisaRiaJVMProcessConfiguration jvm = new MisaRiaJVMProcessConfiguration();
        jvm.setMisaRiaProcessType(misaRiaMicroserviceType);
        jvm.setLocalServerName(LOCAL_SERVER_NAME);
        // The whole array is kept as given, next to the eight single ports set below.
        jvm.setPorts(ports);
        // Fixed order: service, queue, transmission and JMX, each as a primary then a secondary
        // port. With PORTS 20001..20008, for example, 20005 becomes the primary transmission port.
        jvm.setPrimaryPort(ports[0]);
        jvm.setSecondaryPort(ports[1]);
        jvm.setPrimaryQueuePort(ports[2]);
        jvm.setSecondaryQueuePort(ports[3]);
        jvm.setPrimaryTransmissionPort(ports[4]);
        jvm.setSecondaryTransmissionPort(ports[5]);
        jvm.setPrimaryJmxPort(ports[6]);
        jvm.setSecondaryJmxPort(ports[7]);

        String servletTempPath = null;
        // Only servlet microservices read the servlet section, and a port of 0 or less keeps the
        // array's value. In the test, httpPrimaryPort 18080 replaces 20001 while the secondary
        // port stays 20002.
        if (misaRiaMicroserviceType == MisaRiaMicroserviceType.SERVLET) {
            MisaRiaServletMicroserviceServerConfiguration servletServer = misaRiaMicroserviceConfiguration.getServletServer();
            if (servletServer != null) {
                if (servletServer.getHttpPrimaryPort() > 0) {
                    jvm.setPrimaryPort(servletServer.getHttpPrimaryPort());
                    // The print stream is used only when a port is overridden, so a null stream
                    // fails only in that case.
                    printStream.println("http primary port for microservice:" + microserviceName + " is manually set for value:" + servletServer.getHttpPrimaryPort());
                }
                if (servletServer.getHttpSecondaryPort() > 0) {
                    jvm.setSecondaryPort(servletServer.getHttpSecondaryPort());
                    printStream.println("http secondary port for microservice:" + microserviceName + " is manually set for value:" + servletServer.getHttpSecondaryPort());
                }
                // Taken as is, even if blank; getTempRunningClassPath decides whether to use it.
                servletTempPath = servletServer.getTempPath();
            }
        }

        jvm.setPrimaryJvmOptions(properties.getPrimaryJvmOptions());
        // With no secondaryJvmOptions, the secondary process gets the primary options. For
        // example, '-Xmx64m' is used for both.
        jvm.setSecondaryJvmOptions(properties.getSecondaryJvmOptions() != null ? properties.getSecondaryJvmOptions() : properties.getPrimaryJvmOptions());

        // a heap dump is written among the microservice's memory errors, where the memory error
        // keeper finds it and restarts the microservice with more memory
        jvm.setHeapDump(properties.isHeapDump());
        // The dump directory comes from the additional configuration added by the main server, not
        // from PROPERTIES. With isHeapDump true and no such path, production fails.
        if (properties.isHeapDump()) {
            MisaRiaMicroserviceAdditionalConfigurationFromMainServer additional = misaRiaMicroserviceConfiguration.getMisaRiaMicroserviceAdditionalConfigurationFromMainServer();
            if (additional == null || additional.getMemoryErrorsPath() == null) {
                throw new MisaRiaMicroserviceToJVMConfigurationProducerException("microservice:" + microserviceName + " has isHeapDump set but no memory errors path");
            }
            jvm.setHeapDumpPath(additional.getMemoryErrorsPath());
        }

        MisaRiaMemoryErrorBehaviourSettings memorySettings = jvm.getMisaRiaMemoryOverFlowBehaviourSettings();
        // Memory error behaviour settings: how many probes to make and by what percentage to
        // increase.
        memorySettings.setMaxProbeCount(properties.getMaxProbeCount());
        memorySettings.setPercentageIncrease(properties.getPercentageIncrease());

        jvm.setStartOnMainServerInitialize(properties.isStartOnMainServerInitialize());
        jvm.setPriorityStartOnMainServerInitialize(properties.getPriorityStartOnMainServerInitialize());
        jvm.setArchiveOnStart(properties.isArchiveOnStart());
        jvm.setJavaExecutablePath(properties.getJavaExecutablePath());
        jvm.setAdditionalClassPath(properties.getAdditionalClassPath());
        jvm.setStartLogMode(properties.getStartLogMode());
        jvm.setAllFilesToJVMAppClassLoader(properties.isAllFilesToJVMAppClassLoader());
        // Non-servlet microservices pass null here and so get their running temp directory.
        jvm.setTempRunningClassPath(getTempRunningClassPath(servletTempPath));

        jvm.setWaitForProcessInitResponseTimeInMillis(properties.getWaitForProcessInitResponseTimeInMillis());
        jvm.setWaitForProcessStartResponseTimeInMillis(properties.getWaitForProcessStartResponseTimeInMillis());
        jvm.setWaitForProcessDestroyResponseTimeInMillis(properties.getWaitForProcessDestroyResponseTimeInMillis());
        jvm.setConnectionSocketTimeoutInMillis(properties.getConnectionSocketTimeoutInMillis());
        jvm.setReadTimeoutInMillis(properties.getReadTimeoutInMillis());

        jvm.setJmxEnabled(properties.isJmxEnabled());
        jvm.setJmxOptions(properties.getJmxOptions());

        jvm.setCheckAvailableScript(properties.getCheckAvailableScript());
        jvm.setKeepAlive(properties.isKeepAlive());
        jvm.setOOBInline(properties.isOOBInline());
        jvm.setReuseAddress(properties.isReuseAddress());
        jvm.setTcpNoDelay(properties.isTcpNoDelay());
        jvm.setReceiveBufferSize(properties.getReceiveBufferSize());
        jvm.setSendBufferSize(properties.getSendBufferSize());
        jvm.setSoLinger(properties.getSoLinger());
        jvm.setTrafficClass(properties.getTrafficClass());

        // The debug text is built only when a logger is present and in DEBUG mode; a null logger
        // is allowed.
        if (misaRiaLogger != null && LogMode.DEBUG.equals(misaRiaLogger.getLogMode())) {
            misaRiaLogger.log(1, LogMode.DEBUG, "JVM process configuration of microservice:" + microserviceName + " type:" + misaRiaMicroserviceType
                    + " ports:" + Arrays.asList(ports) + " primary jvm options:" + jvm.getPrimaryJvmOptions()
                    + " temp running class path:" + jvm.getTempRunningClassPath());
        }
        return jvm;
    }

    @Override
    public Integer getPortsAmount() {
        return PORTS_AMOUNT;
    }

    /**
     * Maps the configuration's common type to the process type by comparing configuration file
     * names. A null common type, or one that matches no process type, throws with that type in the
     * message.
     */
    private MisaRiaMicroserviceType getMicroserviceType() throws MisaRiaMicroserviceToJVMConfigurationProducerException {
        MisaRiaCommonMicroserviceType commonType = misaRiaMicroserviceConfiguration.getMisaRiaCommonMicroserviceType();
        if (commonType != null) {
            for (MisaRiaMicroserviceType type : MisaRiaMicroserviceType.values()) {
                if (commonType.getConfigurationFileName().equals(type.getConfigurationFileName())) {
                    return type;
                }
            }
        }
        throw new MisaRiaMicroserviceToJVMConfigurationProducerException("microservice:" + microserviceName + " has unknown type:" + commonType);
    }

    /**
     * The servlet's SERVLET_SERVER.tempPath when set, otherwise the microservice's running temp
     * directory.
     */
    private String getTempRunningClassPath(String servletTempPath) throws MisaRiaMicroserviceToJVMConfigurationProducerException {
        // A blank value such as "  " counts as unset and falls through to the temp directory.
        if (servletTempPath != null && !servletTempPath.trim().equals("")) {
            return servletTempPath;
        }
        try {
            // Yields the canonical path, which the test sees as
            // start/temp/microservices/<name>/running under the home. Any failure is wrapped in
            // the producer exception.
            return MisaRiaFileUtil.getMicroserviceStartTempDirectory(microserviceName).getCanonicalPath();
        } catch (Exception e) {
            throw new MisaRiaMicroserviceToJVMConfigurationProducerException("can not get temp directory of microservice:" + microserviceName + " caused by:", e);
        }
    }
}
