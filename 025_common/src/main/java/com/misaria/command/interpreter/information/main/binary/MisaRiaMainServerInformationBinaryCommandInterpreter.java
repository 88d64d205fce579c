package com.misaria.command.interpreter.information.main.binary;

import java.io.PrintStream;

/**
 * Answers the read-only information commands of the main server's binary information entry point.
 */
public interface MisaRiaMainServerInformationBinaryCommandInterpreter {

    /**
     * Runs one deserialized information command; text output goes to printStream, the returned
     * object is serialized back to the client.
     */
    Object doCommand(Object command, PrintStream printStream);
}
