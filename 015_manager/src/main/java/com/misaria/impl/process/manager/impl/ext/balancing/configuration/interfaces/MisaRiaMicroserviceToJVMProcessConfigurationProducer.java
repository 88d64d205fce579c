package com.misaria.impl.process.manager.impl.ext.balancing.configuration.interfaces;

import com.misaria.impl.process.manager.configuration.MisaRiaJVMProcessConfiguration;
import com.misaria.impl.process.manager.impl.ext.balancing.configuration.interfaces.exception.MisaRiaMicroserviceToJVMProcessConfigurationProducerException;

import java.io.PrintStream;

/**
 * MisaRiaMicroserviceToJVMProcessConfigurationProducer interface.
 */
public interface MisaRiaMicroserviceToJVMProcessConfigurationProducer {
    /**
     * The method produces MisaRiaJVMProcessConfiguration object to server
     *
     * @param jLRMCServerPorts jLRMCServerPorts
     * @param out              the output stream
     * @return MisaRiaJVMProcessConfiguration object
     */
    MisaRiaJVMProcessConfiguration produceMisaRiaJVMProcessConfiguration(Integer[] jLRMCServerPorts, PrintStream out)
            throws MisaRiaMicroserviceToJVMProcessConfigurationProducerException;
}
