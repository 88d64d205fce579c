/*
 * Turns one microservice's generated configuration into a MisaRiaJVMProcessConfiguration for a
 * primary and a secondary JVM process. The microservice type is resolved first. The full
 * microservice configuration is then generated for that type and registered in the shared
 * MisaRiaCommonProgrammingContainer singleton. Its properties section supplies JVM options,
 * timeouts, socket options and process settings. The caller's ports array is split by type into
 * primary and secondary ports, and a servlet server section may override the two HTTP ports. Every
 * failure along the way is rethrown as the producer exception naming the microservice.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.configuration.impl;

import com.misaria.common.container.MisaRiaCommonProgrammingContainer;
import com.misaria.common.structures.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.structures.configuration.microservice.properties.MisaRiaMicroservicePropertiesConfiguration;
import com.misaria.common.structures.configuration.microservice.server.servlet.MisaRiaServletMicroserviceServerConfiguration;
import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.configuration.type.MisaRiaProcessConfigurationFileType;
import com.misaria.impl.process.manager.impl.ext.balancing.configuration.interfaces.MisaRiaMicroserviceToJVMProcessConfigurationProducer;
import com.misaria.impl.process.manager.impl.ext.balancing.configuration.interfaces.exception.MisaRiaMicroserviceToJVMProcessConfigurationProducerException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.configuration.microservice.MisaRiaMicroserviceConfigurationUtil;
import com.misaria.interfaces.common.enums.MicroserviceType;

import java.io.PrintStream;

/**
 * Each instance serves one microservice name, and every call regenerates its configuration and
 * builds a new MisaRiaJVMProcessConfiguration, so nothing from an earlier call is reused.
 */
public class MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl
        implements MisaRiaMicroserviceToJVMProcessConfigurationProducer {

    /**
     * Name of the microservice
     */
    private String microserviceName;

    /**
     * Construct implementation by supplying microservice name
     *
     * @param microserviceName microservice name
     */
    public MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl(String microserviceName) {
        this.microserviceName = microserviceName;
    }

    /**
     * Implemented method of interface
     *
     * @param ports ports setup
     * @param printStream print stream for log output
     * @return process configuration
     */
    @Override
    public MisaRiaJVMProcessConfiguration
            produceMisaRiaJVMProcessConfiguration(Integer[] ports, PrintStream printStream)
            throws MisaRiaMicroserviceToJVMProcessConfigurationProducerException {
        // Throwable is caught, so checked exceptions, a ports array that is too short or a null
        // properties section all surface as the producer exception, with the original attached as
        // the cause.
        try {
            // The type resolved here decides both the port layout and the configuration file name
            // set in the switch below.
            MicroserviceType microserviceType = MisaRiaUtil.getMicroserviceType(microserviceName);
            // The resolved type is passed along with the name, so the generated configuration
            // follows the same type that the switch below uses.
            MisaRiaMicroserviceConfiguration misaRiaMicroserviceConfiguration =
                    MisaRiaMicroserviceConfigurationUtil
                            .generateMisaRiaMicroserviceConfiguration(microserviceName, microserviceType);
            MisaRiaCommonProgrammingContainer misaRiaCommonProgrammingContainer =
                    MisaRiaCommonProgrammingContainer.getInstance();
            // Registered before use so that MisaRiaMultiProcessManagerHelperUtil can later look up
            // the servlet temp path by microservice name.
            misaRiaCommonProgrammingContainer.addMicroserviceConfiguration(microserviceName, misaRiaMicroserviceConfiguration);
            // Every value copied after the switch comes from this properties section; if it is
            // null, the first use at setSwitchDelayTime throws and the catch wraps it.
            MisaRiaMicroservicePropertiesConfiguration
                    misaRiaMicroservicePropertiesConfiguration = misaRiaMicroserviceConfiguration.getMisaRiaMicroservicePropertiesConfiguration();

            MisaRiaJVMProcessConfiguration misaRiaJVMProcessConfiguration =
                    new MisaRiaJVMProcessConfiguration();
            misaRiaJVMProcessConfiguration.setMicroserviceType(microserviceType);
            misaRiaJVMProcessConfiguration.setSwitchDelayTime(misaRiaMicroservicePropertiesConfiguration.getSwitchDelayTime());
            // The whole array is stored as well as the individual ports picked out of it below.
            misaRiaJVMProcessConfiguration.setPorts(ports);
            // The local server name is fixed to localhost whatever the configuration says.
            misaRiaJVMProcessConfiguration.setLocalServerName("localhost");

            // Only YML_NATIVE and YML_SERVLET assign ports and a file type; any other type leaves
            // those fields as constructed, and a null type makes the switch throw
            // NullPointerException, which is wrapped.
            switch (microserviceType) {
                case YML_NATIVE:
                    // The native layout needs at least six ports, taken in pairs: for ports {9001,
                    // 9002, 9003, 9004, 9005, 9006}, primary and secondary get 9001 and 9002, the
                    // queues get 9003 and 9004, and transmission gets 9005 and 9006. A shorter
                    // array throws ArrayIndexOutOfBoundsException, which is wrapped.
                    misaRiaJVMProcessConfiguration.setPrimaryPort(ports[0]);
                    misaRiaJVMProcessConfiguration.setSecondaryPort(ports[1]);
                    misaRiaJVMProcessConfiguration.setPrimaryQueuePort(ports[2]);
                    misaRiaJVMProcessConfiguration.setSecondaryQueuePort(ports[3]);
                    misaRiaJVMProcessConfiguration.setPrimaryTransmissionPort(ports[4]);
                    misaRiaJVMProcessConfiguration.setSecondaryTransmissionPort(ports[5]);
                    misaRiaJVMProcessConfiguration.setMisaRiaMicroserviceConfigurationFileType(MisaRiaProcessConfigurationFileType.NATIVE_YML);
                    // The file name is a fixed literal here, while the no-YML producer asks the
                    // microservice type for it.
                    misaRiaJVMProcessConfiguration.setConfigurationClassFileName("configuration.yml");
                    break;
                case YML_SERVLET:
                    MisaRiaServletMicroserviceServerConfiguration
                            misaRiaServletMicroserviceServerConfiguration = misaRiaMicroserviceConfiguration.getServletServer();
                    // Without a servlet server section, the HTTP ports come straight from ports[0]
                    // and ports[1], just as in the native layout.
                    if (misaRiaServletMicroserviceServerConfiguration != null) {
                        // A configured port above zero wins over the supplied array and is logged,
                        // and each port is checked on its own: with httpPrimaryPort 8080,
                        // httpSecondaryPort 0 and ports {9001, 9002, 9003, 9004}, primary is 8080
                        // and secondary is 9002.
                        if (misaRiaServletMicroserviceServerConfiguration.getHttpPrimaryPort() > 0) {
                            misaRiaJVMProcessConfiguration.setPrimaryPort(misaRiaServletMicroserviceServerConfiguration.getHttpPrimaryPort());
                            printStream.println("http primary port for microservice:" + microserviceName
                                    + " is manually set for value:"
                                    + misaRiaServletMicroserviceServerConfiguration.getHttpPrimaryPort());
                        } else {
                            misaRiaJVMProcessConfiguration.setPrimaryPort(ports[0]);
                        }
                        if (misaRiaServletMicroserviceServerConfiguration.getHttpSecondaryPort() > 0) {
                            misaRiaJVMProcessConfiguration.setSecondaryPort(misaRiaServletMicroserviceServerConfiguration.getHttpSecondaryPort());
                            printStream.println("http secondary port for microservice:" + microserviceName
                                    + " is manually set for value:"
                                    + misaRiaServletMicroserviceServerConfiguration.getHttpSecondaryPort());
                        } else {
                            misaRiaJVMProcessConfiguration.setSecondaryPort(ports[1]);
                        }
                    } else {
                        misaRiaJVMProcessConfiguration.setPrimaryPort(ports[0]);
                        misaRiaJVMProcessConfiguration.setSecondaryPort(ports[1]);
                    }
                    // The servlet layout has no queue ports, so the transmission pair sits at
                    // indices 2 and 3 and the array needs at least four entries. These two are
                    // always taken from the array, even when the HTTP ports were overridden.
                    misaRiaJVMProcessConfiguration.setPrimaryTransmissionPort(ports[2]);
                    misaRiaJVMProcessConfiguration.setSecondaryTransmissionPort(ports[3]);
                    misaRiaJVMProcessConfiguration.setMisaRiaMicroserviceConfigurationFileType(MisaRiaProcessConfigurationFileType.SERVLET_YML);
                    misaRiaJVMProcessConfiguration.setConfigurationClassFileName("servlet_configuration.yml");
                    break;
            }

            /**
             * Secondary JVM options fall back to the primary ones when not set
             */
            String jvmParams1 = misaRiaMicroservicePropertiesConfiguration.getJvmOptions1();
            misaRiaJVMProcessConfiguration.setPrimaryJvmOptions(jvmParams1);
            String jvmParams2 = misaRiaMicroservicePropertiesConfiguration.getJvmOptions2();
            // Only null triggers the fallback: with jvmOptions1 "-Xmx512M" and jvmOptions2 null,
            // both processes start with "-Xmx512M".
            if (jvmParams2 != null) {
                misaRiaJVMProcessConfiguration.setSecondaryJvmOptions(jvmParams2);
            } else {
                misaRiaJVMProcessConfiguration.setSecondaryJvmOptions(jvmParams1);
            }

            // From here on each property is copied as read, with no range checks or defaults
            // applied, so a zero or negative timeout or buffer size reaches the process
            // configuration unchanged.
            int connectionSocketTimeoutInMillis = misaRiaMicroservicePropertiesConfiguration.getConnectionSocketTimeoutInMillis();
            misaRiaJVMProcessConfiguration.setConnectionSocketTimeoutInMillis(connectionSocketTimeoutInMillis);

            int readTimeoutInMillis = misaRiaMicroservicePropertiesConfiguration.getReadTimeoutInMillis();
            misaRiaJVMProcessConfiguration.setReadTimeoutInMillis(readTimeoutInMillis);

            int expectedCheckResponseTimeInMillis = misaRiaMicroservicePropertiesConfiguration.getExpectedCheckResponseTimeInMillis();
            misaRiaJVMProcessConfiguration.setExpectedCheckResponseTimeInMillis(expectedCheckResponseTimeInMillis);

            boolean isKeepAlive = misaRiaMicroservicePropertiesConfiguration.isKeepAlive();
            misaRiaJVMProcessConfiguration.setKeepAlive(isKeepAlive);

            boolean isOOBInline = misaRiaMicroservicePropertiesConfiguration.isOOBInline();
            misaRiaJVMProcessConfiguration.setOOBInline(isOOBInline);

            boolean isTcpNoDelay = misaRiaMicroservicePropertiesConfiguration.isTcpNoDelay();
            misaRiaJVMProcessConfiguration.setTcpNoDelay(isTcpNoDelay);

            boolean isReuseAddress = misaRiaMicroservicePropertiesConfiguration.isReuseAddress();
            misaRiaJVMProcessConfiguration.setReuseAddress(isReuseAddress);

            int sendBufferSize = misaRiaMicroservicePropertiesConfiguration.getSendBufferSize();
            misaRiaJVMProcessConfiguration.setSendBufferSize(sendBufferSize);

            int receiveBufferSize = misaRiaMicroservicePropertiesConfiguration.getReceiveBufferSize();
            misaRiaJVMProcessConfiguration.setReceiveBufferSize(receiveBufferSize);

            int soLinger = misaRiaMicroservicePropertiesConfiguration.getSoLinger();
            misaRiaJVMProcessConfiguration.setSoLinger(soLinger);

            int trafficClass = misaRiaMicroservicePropertiesConfiguration.getTrafficClass();
            misaRiaJVMProcessConfiguration.setTrafficClass(trafficClass);

            // The start command is stored exactly as given; this producer neither builds nor
            // checks it.
            String startProcessCommand = misaRiaMicroservicePropertiesConfiguration.getStartProcessCommand();
            misaRiaJVMProcessConfiguration.setStartProcessCommand(startProcessCommand);

            // The wait times for the init, start and destroy responses are read and stored
            // separately, so each phase takes its own value from the properties.
            int waitForProcessInitResponseTimeInMillis =
                    misaRiaMicroservicePropertiesConfiguration.getWaitForProcessInitResponseTimeInMillis();
            misaRiaJVMProcessConfiguration.setWaitForProcessInitResponseTimeInMillis(waitForProcessInitResponseTimeInMillis);

            int waitForProcessStartResponseTimeInMillis =
                    misaRiaMicroservicePropertiesConfiguration.getWaitForProcessStartResponseTimeInMillis();
            misaRiaJVMProcessConfiguration.setWaitForProcessStartResponseTimeInMillis(waitForProcessStartResponseTimeInMillis);

            int waitForProcessDestroyResponseTimeInMillis =
                    misaRiaMicroservicePropertiesConfiguration.getWaitForProcessDestroyResponseTimeInMillis();
            misaRiaJVMProcessConfiguration.setWaitForProcessDestroyResponseTimeInMillis(waitForProcessDestroyResponseTimeInMillis);

            boolean setAllFilesToJVMAppClassLoader =
                    misaRiaMicroservicePropertiesConfiguration.isAllFilesToJVMAppClassLoader();
            misaRiaJVMProcessConfiguration.setAllFilesToJVMAppClassLoader(setAllFilesToJVMAppClassLoader);

            boolean isStackDumping = misaRiaMicroservicePropertiesConfiguration.isStackDumping();
            misaRiaJVMProcessConfiguration.setIsStackDumping(isStackDumping);

            boolean isArchiveOnStart = misaRiaMicroservicePropertiesConfiguration.isArchiveOnStart();
            misaRiaJVMProcessConfiguration.setArchiveOnStart(isArchiveOnStart);

            String startLogMode = misaRiaMicroservicePropertiesConfiguration.getStartLogMode();
            misaRiaJVMProcessConfiguration.setStartLogMode(startLogMode);

            // A new configuration object is returned on each call, and this producer keeps no
            // reference to it.
            return misaRiaJVMProcessConfiguration;
        } catch (Throwable e) {
            // The message ends with "caused by:" and the original Throwable is attached as the
            // cause, so the real error shows in the chained stack trace.
            throw new MisaRiaMicroserviceToJVMProcessConfigurationProducerException(
                    "an error occurred during configuring microservice:"
                    + microserviceName + " caused by:", e);
        }
    }
}
