/*
 * Builds a MisaRiaJVMProcessConfiguration for a microservice from its type and the supplied ports
 * alone, without generating or registering any microservice configuration. Ports are split by type
 * exactly as in the YML-based producer, but the servlet HTTP ports can never be overridden. Both
 * processes get the same fixed default JVM options, and the configuration file name comes from the
 * microservice type. Any failure is rethrown as the producer exception naming the microservice.
 */
package com.misaria.impl.process.manager.impl.ext.balancing.configuration.impl;

import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.configuration.type.MisaRiaProcessConfigurationFileType;
import com.misaria.impl.process.manager.impl.ext.balancing.configuration.interfaces.MisaRiaMicroserviceToJVMProcessConfigurationProducer;
import com.misaria.impl.process.manager.impl.ext.balancing.configuration.interfaces.exception.MisaRiaMicroserviceToJVMProcessConfigurationProducerException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.enums.MicroserviceType;

import java.io.PrintStream;

public class MisaRiaNoYMLMicroserviceToJVMProcessConfigurationProducerImpl
        implements MisaRiaMicroserviceToJVMProcessConfigurationProducer {

    /**
     * Fixed heap settings applied to both the primary and the secondary process; this producer
     * offers no way to change them.
     */
    private static final String DEFAULT_JvmOptions = "-Xms128M -Xmx256M";

    /**
     * Name of the microservice
     */
    private String microserviceName;

    /**
     * Construct implementation by supplying microservice name
     *
     * @param microserviceName microservice name
     */
    public MisaRiaNoYMLMicroserviceToJVMProcessConfigurationProducerImpl(String microserviceName) {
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
        // The object is created before the try but only returned from inside it; on any failure
        // the partly filled object is dropped and the exception is thrown instead.
        MisaRiaJVMProcessConfiguration
                misaRiaJVMProcessConfiguration = new MisaRiaJVMProcessConfiguration();
        try {
            MicroserviceType microserviceType = MisaRiaUtil.getMicroserviceType(microserviceName);
            misaRiaJVMProcessConfiguration.setMicroserviceType(microserviceType);
            // Only YML_NATIVE, which needs six ports, and YML_SERVLET, which needs four, assign
            // ports and a file type; a shorter array or a null type throws and is wrapped below.
            switch (microserviceType) {
                case YML_NATIVE:
                    misaRiaJVMProcessConfiguration.setPrimaryPort(ports[0]);
                    misaRiaJVMProcessConfiguration.setSecondaryPort(ports[1]);
                    misaRiaJVMProcessConfiguration.setPrimaryQueuePort(ports[2]);
                    misaRiaJVMProcessConfiguration.setSecondaryQueuePort(ports[3]);
                    misaRiaJVMProcessConfiguration.setPrimaryTransmissionPort(ports[4]);
                    misaRiaJVMProcessConfiguration.setSecondaryTransmissionPort(ports[5]);
                    misaRiaJVMProcessConfiguration.setMisaRiaMicroserviceConfigurationFileType(MisaRiaProcessConfigurationFileType.NATIVE_YML);
                    break;
                case YML_SERVLET:
                    // Servlet ports always come from the array: {9001, 9002, 9003, 9004} gives
                    // HTTP ports 9001 and 9002 and transmission ports 9003 and 9004.
                    misaRiaJVMProcessConfiguration.setPrimaryPort(ports[0]);
                    misaRiaJVMProcessConfiguration.setSecondaryPort(ports[1]);
                    misaRiaJVMProcessConfiguration.setPrimaryTransmissionPort(ports[2]);
                    misaRiaJVMProcessConfiguration.setSecondaryTransmissionPort(ports[3]);
                    misaRiaJVMProcessConfiguration.setMisaRiaMicroserviceConfigurationFileType(MisaRiaProcessConfigurationFileType.SERVLET_YML);
                    break;
            }
            misaRiaJVMProcessConfiguration.setLocalServerName("localhost");
            misaRiaJVMProcessConfiguration.setPorts(ports);
            //Without microservice configuration both processes take the default JVM options
            misaRiaJVMProcessConfiguration.setPrimaryJvmOptions(DEFAULT_JvmOptions);
            misaRiaJVMProcessConfiguration.setSecondaryJvmOptions(DEFAULT_JvmOptions);
            // This runs after the switch, so for a type without a case the file name is still
            // whatever the type returns.
            misaRiaJVMProcessConfiguration.setConfigurationClassFileName(microserviceType.getConfigurationFileName());

            // Timeouts and socket options are never set here, so they keep whatever
            // MisaRiaJVMProcessConfiguration holds after construction.
            return misaRiaJVMProcessConfiguration;
        } catch (Throwable e) {
            // Same message and wrapping as the YML-based producer, so callers can handle failures
            // from both producers alike.
            throw new MisaRiaMicroserviceToJVMProcessConfigurationProducerException(
                    "an error occurred during configuring microservice:"
                    + microserviceName + " caused by:", e);
        }
    }
}
