/*
 * Checks the main server's HTTP information interpreter, which answers a GET with the part of the
 * monitoring state that the URI path addresses. A stub monitoring manager returns a fresh copy of
 * the state field on every call. Each request therefore sees whatever map the field holds at that
 * moment, and the interpreter never changes the test's own map. The tests cover the root, nested
 * path segments, unknown or malformed paths, other HTTP methods and a state that carries an error.
 */
package com.misaria.starter.main.interpreter;

import com.misaria.command.interpreter.information.function.http.result.MisaRiaInformationHttpCommandInterpreterFunctionResult;
import com.misaria.impl.util.http.MisaRiaHttpResponseStatus;
import com.misaria.interfaces.manager.monitoring.MisaRiaMonitoringManager;

import org.junit.jupiter.api.Test;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MisaRiaMainServerInformationHttpCommandInterpreterTest {

    /**
     * Not final because failedRefreshIsServerError replaces it; JUnit creates a new instance for
     * each test method, so the replacement never reaches the other tests.
     */
    private Map<String, Object> state = new HashMap<>();

    private final MisaRiaMonitoringManager monitoring = new MisaRiaMonitoringManager() {
        @Override
        public void start(PrintStream printStream) {
        }

        @Override
        public void stop(PrintStream printStream) {
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getAllEnvironmentState() {
            return (T) new HashMap<>(state);
        }
    };

    private final MisaRiaMainServerInformationHttpCommandInterpreterImpl interpreter =
            new MisaRiaMainServerInformationHttpCommandInterpreterImpl(monitoring);

    private MisaRiaInformationHttpCommandInterpreterFunctionResult get(String uri) {
        // Every query is a GET with no headers and an empty body, so only the URI varies between
        // tests.
        return interpreter.doCommand("GET", uri, new Properties(), "");
    }

    MisaRiaMainServerInformationHttpCommandInterpreterTest() {
        // The nested maps give the MAIN_SERVER, RUNTIME, memory chain that the path tests walk;
        // HashMap is used because one value is null, which Map.of would reject.
        Map<String, Object> memory = new HashMap<>();
        memory.put("jvmMaxMemory", 100L);
        // The key holds a space and a null value; the path test reaches it only through a
        // percent-decoded "%20" and expects 200 with a null result, so a present key with a null
        // value is kept apart from a missing key.
        memory.put("jvm free", null);
        Map<String, Object> runtime = new HashMap<>();
        runtime.put("memory", memory);
        Map<String, Object> mainServer = new HashMap<>();
        mainServer.put("RUNTIME", runtime);
        state.put("MAIN_SERVER", mainServer);
        state.put("OS", new HashMap<>());
    }

    @Test
    void rootIsTheWholeState() {
        MisaRiaInformationHttpCommandInterpreterFunctionResult result = get("/");
        assertEquals(MisaRiaHttpResponseStatus.HTTP_200_OK, result.getResponseStatus());
        // Both "/" and the empty URI address the whole state.
        assertEquals(state, result.getResultObject());
        assertEquals(state, get("").getResultObject());
    }

    @Test
    void pathSegmentsSelectPartsOfTheState() {
        assertEquals(state.get("MAIN_SERVER"), get("/MAIN_SERVER").getResultObject());
        assertEquals(100L, get("/MAIN_SERVER/RUNTIME/memory/jvmMaxMemory").getResultObject());
        // Empty segments from a doubled or trailing slash are skipped, so this path resolves to
        // the same value as the one before it.
        assertEquals(100L, get("/MAIN_SERVER//RUNTIME/memory/jvmMaxMemory/").getResultObject());
        MisaRiaInformationHttpCommandInterpreterFunctionResult nullValue = get("/MAIN_SERVER/RUNTIME/memory/jvm%20free");
        assertEquals(MisaRiaHttpResponseStatus.HTTP_200_OK, nullValue.getResponseStatus());
        assertNull(nullValue.getResultObject());
    }

    @Test
    void unknownPathIsNotFound() {
        assertEquals(MisaRiaHttpResponseStatus.HTTP_404_NOT_FOUND, get("/NOPE").getResponseStatus());
        // Descending below a leaf value (the Long 100) counts as not found, not as an error.
        assertEquals(MisaRiaHttpResponseStatus.HTTP_404_NOT_FOUND, get("/MAIN_SERVER/RUNTIME/memory/jvmMaxMemory/x").getResponseStatus());
        // "%zz" is not a valid percent escape, and the expected answer is a 404 rather than an
        // exception.
        assertEquals(MisaRiaHttpResponseStatus.HTTP_404_NOT_FOUND, get("/MAIN_SERVER/%zz").getResponseStatus());
        // The error body names the requested path after "no information at path:".
        assertEquals(Map.of("error", "no information at path:/NOPE"), get("/NOPE").getResultObject());
    }

    @Test
    void onlyGetIsAllowed() {
        assertEquals(MisaRiaHttpResponseStatus.HTTP_405_METHOD_NOT_ALLOWED,
                interpreter.doCommand("POST", "/", new Properties(), "{}").getResponseStatus());
    }

    @Test
    void failedRefreshIsServerError() {
        // A state holding an ERROR entry stands for a failed refresh: the requested path is not in
        // this state, yet the answer is 500 with the whole state as body instead of 404.
        state = new HashMap<>(Map.of("ERROR", "java.lang.IllegalStateException: x"));
        MisaRiaInformationHttpCommandInterpreterFunctionResult result = get("/OS");
        assertEquals(MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR, result.getResponseStatus());
        assertEquals(state, result.getResultObject());
    }
}
