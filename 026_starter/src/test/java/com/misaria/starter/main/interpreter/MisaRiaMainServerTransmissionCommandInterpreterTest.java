/*
 * Drives the main server's console interpreter for the transmission channel. A command line given
 * as a String is parsed into a numeric console code plus arguments and passed to a byte
 * interpreter, here a lambda that records "code deepToString(args)" and prints "ran code" to the
 * session stream. doCommand answers Boolean.TRUE when the line was accepted and run, and FALSE
 * when it was refused or the byte interpreter threw. run gives each call a fresh autoflushing
 * UTF-8 buffer, so output() shows only the last command's session text.
 */
package com.misaria.starter.main.interpreter;

import com.misaria.common.container.system.MisaRiaSystemContainer;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MisaRiaMainServerTransmissionCommandInterpreterTest {

    private final List<String> calls = new ArrayList<>();
    private final MisaRiaMainServerTransmissionCommandInterpreterImpl interpreter =
            new MisaRiaMainServerTransmissionCommandInterpreterImpl((code, out, args) -> {
                calls.add(code + " " + Arrays.deepToString(args));
                out.println("ran " + code);
            });
    private ByteArrayOutputStream bytes;

    private Object run(Object command) {
        bytes = new ByteArrayOutputStream();
        return interpreter.doCommand(command, "127.0.0.1:1", new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    private String output() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void commandLinesBecomeTheConsoleCodesAndArguments() {
        // Commands that work on the configuration get the configuration file name from the system
        // container singleton, which is why "main.yml" appears in the expected arguments; the
        // value stays set for later tests in the same JVM.
        MisaRiaSystemContainer.getInstance().setConfigurationFileName("main.yml");
        for (String line : new String[]{"show", "serverQuit", "serverQuitForce", "appRestart", "appRestart a  b",
                "appRestartSafe", "appRestartSafe a", "appStart", " appStart a b ", "appStop", "appStop a",
                "appStopForce", "appStopForce a b", "appRestore", "appRestore 3", "appRestore a", "appRestore a b 3",
                "appStartPercentMove a 40", "appAcceptNew a", "appAcceptNewSafe a", "appStopPercentMove a"}) {
            assertEquals(Boolean.TRUE, run(line), line);
        }
        // Listed in the same order as the lines above. A null args array prints as "null". Names
        // arrive as a nested String[], so "appRestart a  b" and " appStart a b " both give [a, b]
        // despite the doubled and outer spaces. appRestore takes an optional trailing number that
        // defaults to 0, so "appRestore a" gives [main.yml, [a], 0].
        assertEquals(List.of("17 null", "9 null", "16 null", "2 [main.yml]", "3 [main.yml, [a, b]]",
                "20 [main.yml]", "21 [main.yml, [a]]", "4 [main.yml]", "5 [main.yml, [a, b]]", "7 null", "8 [[a]]",
                "18 null", "19 [[a, b]]", "22 [main.yml, 0]", "22 [main.yml, 3]", "23 [main.yml, [a], 0]",
                "23 [main.yml, [a, b], 3]", "24 [main.yml, a, 40]", "25 [a]", "32 [a]", "33 [a]"), calls);
    }

    @Test
    void outputOfTheByteInterpreterGoesToTheSession() {
        run("show");
        assertTrue(output().contains("ran 17"));
    }

    @Test
    void wrongLinesAreRefusedWithoutRunningAnything() {
        assertEquals(Boolean.FALSE, run("nonsense a"));
        assertTrue(output().contains("unknown command:'nonsense'"));
        // A percent of 100 is refused, while 40 above is accepted; a missing microservice name, a
        // blank line and a non-String command are refused as well.
        assertEquals(Boolean.FALSE, run("appStartPercentMove a 100"));
        assertEquals(Boolean.FALSE, run("appAcceptNew"));
        assertEquals(Boolean.FALSE, run("   "));
        assertEquals(Boolean.FALSE, run(42));
        // calls belongs to this test instance, so an empty list proves that none of the refused
        // lines reached the byte interpreter.
        assertTrue(calls.isEmpty());
    }

    @Test
    void helpListsTheConsoleCommands() {
        // help is answered by the interpreter itself, which prints the command names in brackets
        // and never calls the byte interpreter.
        assertEquals(Boolean.TRUE, run("help"));
        assertTrue(output().contains("[appRestartSafe]"));
        assertTrue(calls.isEmpty());
    }

    @Test
    void failureOfTheCommandIsPrintedAndAnsweredFalse() {
        MisaRiaMainServerTransmissionCommandInterpreterImpl failing = new MisaRiaMainServerTransmissionCommandInterpreterImpl(
                (code, out, args) -> {
                    throw new IllegalStateException("manager down");
                });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The exception from the byte interpreter is caught, its message is printed to the session
        // stream and the command is answered FALSE.
        assertEquals(Boolean.FALSE, failing.doCommand("show", "x", new PrintStream(out, true, StandardCharsets.UTF_8)));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("manager down"));
    }
}
