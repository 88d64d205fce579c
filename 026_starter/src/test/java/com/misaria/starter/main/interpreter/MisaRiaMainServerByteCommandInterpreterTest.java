/*
 * Tests the byte command interpreter against a recording process manager and two latches that
 * stand in for the quit and quit-force callbacks. run feeds a code and arguments and returns
 * everything printed. The tests check which manager calls each code makes and in what order, the
 * printed summary and states, and that missing names, unsupported and unknown codes call nothing.
 * They also check that each quit code runs only its own callback.
 */
package com.misaria.starter.main.interpreter;

import com.misaria.interfaces.manager.microserviceprocess.microservice.information.MisaRiaMicroserviceStateDetail;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.state.MisaRiaMicroserviceState;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MisaRiaMainServerByteCommandInterpreterTest {

    /**
     * Its calls list holds each manager call as a string, in call order.
     */
    private final RecordingProcessManager recorder = new RecordingProcessManager();
    /**
     * A count of 1, so await returns as soon as the callback has run once.
     */
    private final CountDownLatch quit = new CountDownLatch(1);
    private final CountDownLatch quitForce = new CountDownLatch(1);
    /**
     * A new interpreter and recorder for each test, since JUnit makes a fresh instance per test
     * method.
     */
    private final MisaRiaMainServerByteCommandInterpreterImpl interpreter =
            new MisaRiaMainServerByteCommandInterpreterImpl(recorder.manager, quit::countDown, quitForce::countDown);

    private String run(int code, Object... args) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PrintStream flushes automatically and encodes UTF-8, matching how the bytes are
        // decoded.
        interpreter.doCommand((byte) code, new PrintStream(bytes, true, StandardCharsets.UTF_8), args);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void codesCallTheManagerOperations() {
        String[] names = {"a", "b"};
        run(2, "main.yml");
        run(3, "main.yml", names);
        run(20, "main.yml");
        run(21, "main.yml", names);
        run(4, "main.yml");
        run(5, "main.yml", names);
        // Passes a null argument array rather than an empty varargs array; the output is thrown
        // away.
        interpreter.doCommand((byte) 7, new PrintStream(new ByteArrayOutputStream()), null);
        // The cast makes the array one argument instead of spreading it as varargs.
        run(8, (Object) names);
        interpreter.doCommand((byte) 18, new PrintStream(new ByteArrayOutputStream()), null);
        run(19, (Object) names);
        // The expected order is the order of the runs above: 2 and 20, 3 and 21, 4, 5, 7, 8, 18
        // and 19; "true" is the argument code 7 passes.
        assertEquals(List.of("restartAllProcesses", "restartProcessesByNames a b", "restartAllProcesses",
                "restartProcessesByNames a b", "startAllNewProcesses", "startNewProcessesByNames a b",
                "stopAllProcesses true", "stopProcessesByNames a b", "stopForceAllProcesses",
                "stopForceProcessesByNames a b"), recorder.calls);
    }

    @Test
    void summaryIsPrinted() {
        String out = run(8, (Object) new String[]{"a"});
        assertTrue(out.contains("microservice:a done"), out);
    }

    @Test
    void namedCommandWithoutNamesCallsNothing() {
        // Code 5 with only the file argument and no names array.
        String out = run(5, "main.yml");
        assertTrue(out.contains("no microservice names given"), out);
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    void showPrintsSummaryAndStates() {
        MisaRiaMicroserviceStateDetail detail = new MisaRiaMicroserviceStateDetail();
        detail.setCurrentMisaRiaProcessState(MisaRiaMicroserviceState.RUNNING);
        recorder.states.put("example", detail);
        String out = run(17);
        // The expected order: the summary is printed, then the detail map is read, then the
        // activation is checked for each entry.
        assertEquals(List.of("printRunningProcessesSummary", "getMisaRiaProcessInformationDetailMap",
                "isActivatedMicroservice example"), recorder.calls);
        assertTrue(out.contains("microservice:example state:RUNNING"), out);
        assertTrue(out.contains("activated:true"), out);
    }

    @Test
    void unsupportedCodesSaySoAndCallNothing() {
        // Each code is given a file argument, so the rejection comes from the code itself.
        for (int code : new int[]{22, 23, 24, 25, 32, 33}) {
            assertTrue(run(code, "main.yml").contains("is not supported on this server"));
        }
        assertTrue(run(99).contains("unknown command code:99"));
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    void quitCodesRunTheirCallbacks() throws InterruptedException {
        // The latch wait covers a callback that runs after doCommand returns.
        run(9);
        assertTrue(quit.await(5, TimeUnit.SECONDS));
        // Code 9 must not touch the quit-force callback.
        assertEquals(1, quitForce.getCount());
        run(16);
        assertTrue(quitForce.await(5, TimeUnit.SECONDS));
    }
}
