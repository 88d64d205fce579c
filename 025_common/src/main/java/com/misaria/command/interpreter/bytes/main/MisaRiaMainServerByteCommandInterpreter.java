package com.misaria.command.interpreter.bytes.main;

import java.io.PrintStream;

/**
 * Runs a main-server control command given by its byte code (show 17, serverQuitForce 16,
 * serverQuit 9, appRestart 2/3, appStart 4/5, appStop 7/8, appStopForce 18/19, appRestartSafe 20/21,
 * appRestore 22/23, appStartPercentMove 24, appAcceptNew 25, appAcceptNewSafe 32,
 * appStopPercentMove 33), writing its report to printStream.
 */
public interface MisaRiaMainServerByteCommandInterpreter {

    /**
     * args are the command's arguments as the console passes them (configuration file name,
     * String[] microservice names, a version or percent as Integer, a microservice name), or null.
     */
    void doCommand(byte command, PrintStream printStream, Object[] args);
}
