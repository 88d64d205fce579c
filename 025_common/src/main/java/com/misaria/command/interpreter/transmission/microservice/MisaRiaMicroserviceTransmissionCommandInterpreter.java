package com.misaria.command.interpreter.transmission.microservice;

import java.io.PrintStream;

/**
 * Runs in a microservice process the commands the main server sends to its transmission entry
 * point (start servers, stop, echo, ...).
 */
public interface MisaRiaMicroserviceTransmissionCommandInterpreter {

    /**
     * Runs one deserialized command; text output goes to printStream, the returned object is
     * serialized back to the main server.
     */
    Object doCommand(Object command, PrintStream printStream);
}
