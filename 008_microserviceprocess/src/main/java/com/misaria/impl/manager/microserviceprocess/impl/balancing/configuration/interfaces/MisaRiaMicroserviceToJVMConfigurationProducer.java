/*
 * Declares how a JVM process configuration is produced from a caller-supplied array of ports and
 * an output stream, with getPortsAmount telling the caller how many ports that array should hold;
 * failures surface as a checked exception.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.interfaces;

import com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.interfaces.exception.MisaRiaMicroserviceToJVMConfigurationProducerException;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;

import java.io.PrintStream;

public interface MisaRiaMicroserviceToJVMConfigurationProducer {

    MisaRiaJVMProcessConfiguration produceMisaRiaJVMProcessConfiguration(Integer[] availablePorts, PrintStream forwarderOutputStream) throws MisaRiaMicroserviceToJVMConfigurationProducerException;

    Integer getPortsAmount();
}
