package com.misaria.command.interpreter.transmission.main;

import java.io.PrintStream;

/**
 * Runs the control commands a client sends over the main server's transmission session.
 */
public interface MisaRiaMainServerTransmissionCommandInterpreter {

    /**
     * Runs one deserialized command; its progress goes to printStream as text lines and the
     * returned object is serialized back to the client. remoteAddressDetails names the client.
     */
    Object doCommand(Object command, String remoteAddressDetails, PrintStream printStream);
}
