/*
 * One main server with only the example microservice serves the whole class. The tests are ordered
 * because the last one stops and starts example, which the earlier ones must not run into. Every
 * test builds its own client or HTTP request against ports recorded by MisaRiaMainServerProcess.
 * information() reads one value from the information JSON and is polled with server.await, since
 * the state there changes later than the microservice itself.
 */
package com.misaria.starter.main;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.example.client.MisaRiaExampleClient;
import com.misaria.example.service.ExampleService;
import com.misaria.example.service.exception.ExampleDivisionByZeroException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example microservice (application/example of the built home) through a real main server:
 * a JLRMC call with the client library, the elastic HTTP gateway with JSON and XML, the
 * information over HTTP, and a transmission session that stops and starts the microservice.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MisaRiaExampleMicroserviceIT {

    /**
     * JSON pointer to the example microservice's process state in the information document.
     */
    private static final String STATE = "/MICROSERVICES/RUNTIME/state/example/currentProcessState";

    @TempDir
    static Path temp;

    private static MisaRiaMainServerProcess server;

    @BeforeAll
    static void startMainServer() throws Exception {
        server = MisaRiaMainServerProcess.start(temp, "example");
    }

    @AfterAll
    static void stopMainServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    @Order(1)
    void jlrmcCallReturnsTheValueAndTheServiceExceptionAsItsOwnType() throws Exception {
        // Each test uses its own client, stopped in finally so its connections do not outlive the
        // test.
        MisaRiaExampleClient client = new MisaRiaExampleClient("127.0.0.1", server.jlrmcPort);
        try {
            ExampleService exampleService = client.getExampleService();
            assertEquals(5, exampleService.add(2, 3));
            assertEquals("Hello, MisaRia!", exampleService.hello("MisaRia"));
            // The service exception reaches the caller as its own type, and its error code
            // survives the trip.
            ExampleDivisionByZeroException e = assertThrows(ExampleDivisionByZeroException.class, () -> exampleService.divide(1, 0));
            assertEquals(ExampleDivisionByZeroException.ERROR_CODE, e.getErrorCode());
        } finally {
            client.stop();
        }
    }

    @Test
    @Order(2)
    void elasticHttpCallsTheServiceWithJsonAndXmlAndAnswers415ToOtherContent() throws Exception {
        // The JSON array gives the method's positional arguments, so [2,3] calls add(2, 3), and
        // the answer is the JSON value 5.
        assertResponse(200, "5", post("add", "application/json", null, "[2,3]"));
        assertResponse(200, "\"Hello, MisaRia!\"", post("hello", "application/json", null, "[\"MisaRia\"]"));
        // XML bodies need the X-JLNS-Sequence-Name header naming xmlSequencer; both
        // application/xml and text/xml are accepted, and whitespace between elements is allowed.
        assertResponse(200, "<Integer>5</Integer>",
                post("add", "application/xml", "xmlSequencer", "<paramArray><int>2</int><int>3</int></paramArray>"));
        assertResponse(200, "<String>Hello, MisaRia!</String>",
                post("hello", "text/xml", "xmlSequencer", "<paramArray>\n  <string>MisaRia</string>\n</paramArray>"));
        // Any content type other than JSON or XML is answered with 415 before the service is
        // called.
        assertResponse(415, null, post("add", "text/plain", null, "2,3"));
    }

    @Test
    @Order(3)
    void informationOverHttpIsJsonWithTheExampleMicroserviceRunning() throws Exception {
        // the monitoring manager gathers the state every few seconds
        server.await("the information shows example running", () -> "RUNNING".equals(information(STATE)));
        // Asks for JSON explicitly; the Content-Type check below uses startsWith because the
        // header may carry a charset after the media type.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + server.informationHttpPort + "/")).header("Accept", "application/json").build(),
                HttpResponse.BodyHandlers.ofString());
        assertResponse(200, null, response);
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("application/json"), response.headers().toString());
        JsonNode state = new ObjectMapper().readTree(response.body());
        assertTrue(state.at("/MICROSERVICES/RUNTIME/services/example").toString().contains("\"exampleService\""), response.body());
    }

    @Test
    @Order(4)
    void transmissionSessionStopsAndStartsTheExampleMicroservice() throws Exception {
        // Waits for RUNNING before stopping, so the later STOPPED check cannot be satisfied by an
        // earlier state.
        server.await("the information shows example running", () -> "RUNNING".equals(information(STATE)));
        MisaRiaExampleClient client = new MisaRiaExampleClient("127.0.0.1", server.jlrmcPort);
        try (MisaRiaTestTransmissionSession session = new MisaRiaTestTransmissionSession(server.transmissionPort)) {
            StringBuilder printed = new StringBuilder();
            assertEquals(Boolean.TRUE, session.run("appStop example", printed), printed.toString());
            assertTrue(printed.toString().contains("microservice:example done"), printed.toString());
            // While example is stopped, a JLRMC call fails with a RuntimeException instead of
            // blocking.
            assertThrows(RuntimeException.class, () -> client.getExampleService().add(2, 3));
            server.await("the information shows example stopped", () -> "STOPPED".equals(information(STATE)));

            // The same builder is reused, so the text printed by the stop stays in the failure
            // message.
            assertEquals(Boolean.TRUE, session.run("appStart example", printed), printed.toString());
            // Waits for a working call first, then for the information state, which is gathered
            // separately and can lag behind.
            server.await("example answers again", () -> addWorks(client));
            server.await("the information shows example running", () -> "RUNNING".equals(information(STATE)));
        } finally {
            client.stop();
        }
    }

    private static boolean addWorks(MisaRiaExampleClient client) {
        try {
            // A failing call returns false while the microservice is still starting, so await
            // keeps polling.
            return client.getExampleService().add(2, 3) == 5;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String information(String pointer) {
        try {
            return new ObjectMapper().readTree(new URI("http://127.0.0.1:" + server.informationHttpPort + "/").toURL()).at(pointer).asText();
        } catch (Exception e) {
            // The exception text is returned instead of thrown, so it never equals an expected
            // state and the wait just goes on.
            return e.toString();
        }
    }

    private static HttpResponse<String> post(String method, String contentType, String sequenceName, String body) throws Exception {
        // Calls go to /example/exampleService/<method> on the elastic HTTP port, forced to
        // HTTP/1.1 instead of the client's default version.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.elasticHttpPort + "/example/exampleService/" + method))
                .version(HttpClient.Version.HTTP_1_1).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        if (sequenceName != null) {
            request.header("X-JLNS-Sequence-Name", sequenceName);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void assertResponse(int status, String body, HttpResponse<String> response) {
        // The response body is the failure message, so a wrong status shows what the server
        // answered.
        assertEquals(status, response.statusCode(), response.body());
        if (body != null) {
            assertEquals(body, response.body());
        }
    }
}
