/*
 * Starts one information entry point for the whole class and checks, through loopback requests,
 * which requests reach the interpreter and in what format each answer comes back. Setup runs in
 * order: it fills the system container, then registers a lambda as the information interpreter in
 * the singleton manager, then builds, names and starts the entry point. The lambda logs every call
 * it receives into a shared list. Each test clears that list first, so it can check whether its
 * own requests passed every check.
 */
package com.misaria.impl.entrypoint.main.information.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.command.interpreter.information.function.http.result.MisaRiaInformationHttpCommandInterpreterFunctionResult;
import com.misaria.command.interpreter.information.main.http.MisaRiaMainServerInformationHttpCommandInterpreter;
import com.misaria.impl.entrypoint.main.LoopbackHttpExchange;
import com.misaria.impl.util.http.MisaRiaHttpResponseStatus;
import com.misaria.singleton.manager.MisaRiaSingletonManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static com.misaria.impl.entrypoint.main.LoopbackHttpExchange.request;
import static com.misaria.impl.entrypoint.main.LoopbackHttpExchange.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The order of the checks the HTTP information entry point makes before it hands a request to the
 * information interpreter it finds in the singleton manager.
 */
class MisaRiaInformationHttpMainServerEntryPointImplTest {

    /**
     * Each entry reads "method uri Accept [body]". The list is synchronized so that entries added
     * on whatever thread runs the interpreter are visible to the test thread.
     */
    private static final List<String> interpreted = Collections.synchronizedList(new ArrayList<>());
    private static MisaRiaInformationHttpMainServerEntryPointImpl entryPoint;

    @BeforeAll
    static void startEntryPoint() {
        // Filled before anything else so the container is ready when the entry point is built and
        // started.
        LoopbackHttpExchange.fillSystemContainer();
        // The entry point looks this class up in the singleton manager, so the lambda receives
        // every request that passes the checks. It always answers 200 with a map echoing the URI,
        // which the last test reads back from the JSON body.
        MisaRiaSingletonManager.registerInstanceObjectByClass(MisaRiaMainServerInformationHttpCommandInterpreter.class,
                (method, uri, headers, body) -> {
                    interpreted.add(method + " " + uri + " " + headers.getProperty("Accept") + " [" + body + "]");
                    MisaRiaInformationHttpCommandInterpreterFunctionResult result = new MisaRiaInformationHttpCommandInterpreterFunctionResult();
                    result.setResponseStatus(MisaRiaHttpResponseStatus.HTTP_200_OK);
                    result.setResponseHeaders(new Properties());
                    result.setResultObject(Collections.singletonMap("uri", uri));
                    return result;
                });
        entryPoint = new MisaRiaInformationHttpMainServerEntryPointImpl(false);
        entryPoint.setName("information");
        entryPoint.start();
    }

    @AfterAll
    static void stopEntryPoint() {
        // The entry point is shared by all tests, so it is stopped only once, after the last one.
        entryPoint.stop();
    }

    @BeforeEach
    void forgetInterpretedRequests() {
        // The tests share one static entry point and one list, so clearing it here keeps every
        // assertion on the list limited to the current test's requests.
        interpreted.clear();
    }

    @Test
    void contentNegotiationIsCheckedBeforeTheMethodAndAnsweredAsPlainText() throws Exception {
        // Every case is a POST with a query string, which the next test shows is refused as 405 or
        // 400. Getting 400, 415 or 406 here therefore proves content negotiation runs before the
        // method check. A malformed value or a missing header gives 400, and an unsupported type
        // gives 415 (Content-Type) or 406 (Accept).
        Object[][] cases = {
                {"Content-Type: json", 400},
                {"Content-Type: application/xml", 415},
                {"Accept: json", 400},
                {"Accept: application/xml, text/*", 406},
                {"X-Other: none", 400}};
        for (Object[] c : cases) {
            LoopbackHttpExchange answer = send(entryPoint, request("POST", "/state?x=1", "{}", (String) c[0]));

            assertEquals(c[1], answer.status, (String) c[0]);
            assertEquals("text/plain", answer.headers.get("Content-Type"), (String) c[0]);
        }
        // Even a plain GET with neither header gets the plain-text message that names the
        // Content-Type header.
        assertEquals("Content-Type header required.",
                send(entryPoint, request("GET", "/state", "", "X-Other: none")).body);
        // No negotiation failure reaches the interpreter.
        assertEquals(List.of(), interpreted);
    }

    @Test
    void onlyGetWithoutParametersIsAllowedAndAnsweredWithAJsonErrorModel() throws Exception {
        // A valid JSON Content-Type passes negotiation, so the POST fails only on its method. The
        // GET fails only on its query string. Both errors come back as a JSON model with errorCode
        // and errorMessage.
        LoopbackHttpExchange post = send(entryPoint, request("POST", "/state?x=1", "{}", "Content-Type: application/json"));
        LoopbackHttpExchange query = send(entryPoint, request("GET", "/state?x=1", "", "Accept: application/json"));

        assertEquals(405, post.status);
        assertEquals("application/json", post.headers.get("Content-Type"));
        assertEquals("405 Method Not Allowed", new ObjectMapper().readTree(post.body).get("errorCode").asText());
        assertEquals(400, query.status);
        assertTrue(new ObjectMapper().readTree(query.body).get("errorMessage").asText().contains("does not support any request's parameters"));
        assertEquals(List.of(), interpreted);
    }

    @Test
    void aGetThatPassesTheChecksReachesTheInterpreterAndItsResultIsSentAsJson() throws Exception {
        // A wildcard Accept passes negotiation. The interpreter receives the empty body, logged as
        // [], and the raw Accept value.
        LoopbackHttpExchange answer = send(entryPoint, request("GET", "/state/memory", "", "Accept: */*"));

        assertEquals(List.of("GET /state/memory */* []"), interpreted);
        assertEquals(200, answer.status);
        assertEquals("application/json", answer.headers.get("Content-Type"));
        assertEquals("/state/memory", new ObjectMapper().readTree(answer.body).get("uri").asText());
    }
}
