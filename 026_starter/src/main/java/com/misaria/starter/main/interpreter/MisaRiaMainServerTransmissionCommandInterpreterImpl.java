/*
 * Splits the line on whitespace, takes the first word as the command name and the rest as values.
 * It turns them into a byte code and an args array shaped the way the byte interpreter reads them.
 * For restart, start and restore the configuration file name comes first in args; it is read from
 * the system container on every line. The stops leave it out. Everything except the help text and
 * the session hint is delegated, so the byte interpreter's own messages, such as "not supported",
 * are what the session sees.
 */
package com.misaria.starter.main.interpreter;

import com.misaria.command.interpreter.bytes.main.MisaRiaMainServerByteCommandInterpreter;
import com.misaria.command.interpreter.transmission.main.MisaRiaMainServerTransmissionCommandInterpreter;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.PrintStream;
import java.util.Arrays;

/**
 * Runs a console command line sent over the main server's transmission session (a String such as
 * "appStop name1 name2") through the byte interpreter, with the same codes and arguments as the
 * console. Its output goes to the session; the answer is Boolean.TRUE when the line was understood
 * and ran without an exception, else Boolean.FALSE.
 */
public class MisaRiaMainServerTransmissionCommandInterpreterImpl implements MisaRiaMainServerTransmissionCommandInterpreter {

    private final MisaRiaMainServerByteCommandInterpreter byteCommandInterpreter;

    public MisaRiaMainServerTransmissionCommandInterpreterImpl(MisaRiaMainServerByteCommandInterpreter byteCommandInterpreter) {
        this.byteCommandInterpreter = byteCommandInterpreter;
    }

    @Override
    public Object doCommand(Object command, String remoteAddressDetails, PrintStream out) {
        try {
            // Input that is not a String, or is blank, is rejected before logging, so only real
            // command lines reach the log.
            if (!(command instanceof String) || ((String) command).isBlank()) {
                out.println("send a console command line as text, for example: show; type help for the commands");
                return Boolean.FALSE;
            }
            MisaRiaLogger logger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
            if (logger != null) {
                logger.log(LogMode.INFO, "transmission command:'" + command + "' from:" + remoteAddressDetails);
            }
            // Trimming before the split avoids an empty first token. For example, "  appStop  a b
            // " gives the tokens [appStop, a, b]: name appStop and values [a, b].
            String[] tokens = ((String) command).trim().split("\\s+");
            return run(tokens[0], Arrays.copyOfRange(tokens, 1, tokens.length), out);
        } catch (Throwable th) {
            th.printStackTrace(out);
            return Boolean.FALSE;
        } finally {
            out.flush();
        }
    }

    private Boolean run(String name, String[] values, PrintStream out) {
        String cfg = MisaRiaSystemContainer.getInstance().getConfigurationFileName();
        // No values means the command acts on every microservice. "appStart" sends code 4 with
        // {cfg}; "appStart a b" sends code 5 with {cfg, [a, b]}.
        boolean all = values.length == 0;
        switch (name) {
            case "?", "help" -> out.println(help());
            case "quit", "bye", "logout" -> out.println("the session ends when the client sends its end frame");
            case "show" -> doByte(17, out, null);
            case "serverQuit" -> doByte(9, out, null);
            case "serverQuitForce" -> doByte(16, out, null);
            case "appRestart" -> doByte(all ? 2 : 3, out, all ? new Object[]{cfg} : new Object[]{cfg, values});
            case "appRestartSafe" -> doByte(all ? 20 : 21, out, all ? new Object[]{cfg} : new Object[]{cfg, values});
            case "appStart" -> doByte(all ? 4 : 5, out, all ? new Object[]{cfg} : new Object[]{cfg, values});
            // Stops send the names at index 0, or null for all, which matches index 0 in the byte
            // interpreter for codes 8 and 19.
            case "appStop" -> doByte(all ? 7 : 8, out, all ? null : new Object[]{values});
            case "appStopForce" -> doByte(all ? 18 : 19, out, all ? null : new Object[]{values});
            case "appRestore" -> {
                // The last value is tried as a version. "appRestore" sends 22 with version 0, and
                // "appRestore 3" sends 22 with 3. "appRestore a b" sends 23 with [a, b] and 0, and
                // "appRestore a 3" sends 23 with [a] and 3. A lone non-number, such as "appRestore
                // a", takes the middle branch: 23 with [a] and 0.
                Integer version = all ? Integer.valueOf(0) : toInteger(values[values.length - 1]);
                if (all || (values.length == 1 && version != null)) {
                    doByte(22, out, new Object[]{cfg, version});
                } else if (version == null) {
                    doByte(23, out, new Object[]{cfg, values, 0});
                } else {
                    doByte(23, out, new Object[]{cfg, Arrays.copyOf(values, values.length - 1), version});
                }
            }
            case "appStartPercentMove" -> {
                // The percent must parse and lie in 1..99. "appStartPercentMove web 50" sends 24
                // with {cfg, "web", 50}. "web 100" or "web x" prints the usage and answers FALSE
                // without reaching the byte interpreter. Values after the second are ignored.
                Integer percent = values.length >= 2 ? toInteger(values[1]) : null;
                if (percent == null || percent < 1 || percent > 99) {
                    out.println("command must have two parameters: [application name] [move percent in range from 1 to 99]");
                    return Boolean.FALSE;
                }
                doByte(24, out, new Object[]{cfg, values[0], percent});
            }
            case "appAcceptNew", "appAcceptNewSafe", "appStopPercentMove" -> {
                if (values.length < 1) {
                    out.println("command must have one parameter: [application name]");
                    return Boolean.FALSE;
                }
                // The name picks the code: appAcceptNew is 25, appAcceptNewSafe is 32, and
                // otherwise appStopPercentMove is 33. Only the first value is sent.
                doByte(name.equals("appAcceptNew") ? 25 : name.equals("appAcceptNewSafe") ? 32 : 33, out, new Object[]{values[0]});
            }
            default -> {
                out.println("unknown command:'" + name + "', type help for the commands");
                return Boolean.FALSE;
            }
        }
        // TRUE means the line was recognised and dispatched. The byte interpreter returns nothing,
        // so an operation's outcome shows only in the printed output.
        return Boolean.TRUE;
    }

    private void doByte(int code, PrintStream out, Object[] args) {
        // The int code is narrowed to a byte. Every code passed here is below 128, so none of them
        // changes.
        byteCommandInterpreter.doCommand((byte) code, out, args);
    }

    private static Integer toInteger(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String help() {
        StringBuilder sb = new StringBuilder();
        // Both constant arrays are indexed together, so they must have the same length and order.
        // Each entry prints as its bracketed name and then a description line, with CRLF line
        // ends.
        for (int i = 0; i < MisaRiaConstants.CONSOLE_COMMANDS.length; i++) {
            sb.append('[').append(MisaRiaConstants.CONSOLE_COMMANDS[i]).append("]\r\ncommand description:")
                    .append(MisaRiaConstants.CONSOLE_COMMANDS_DESCRIPTION[i]).append("\r\n");
        }
        return sb.toString();
    }
}
