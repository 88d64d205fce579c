/*
 * Exercises the elastic HTTP entry point's early answers through LoopbackHttpExchange. One shared
 * entry point is started for the class, and each test sends raw requests and checks the status,
 * the Content-Type, CORS headers and the error text or error model. Together the tests fix the
 * order of checks. A CORS preflight comes first when simple CORS is on, then Content-Type support
 * (415), Accept negotiation (406), agreement between the two and the presence of one of them
 * (400), the method (405), and finally the API id, path, query and body (400). One test calls the
 * XML output converter directly, without any socket.
 */
package com.misaria.impl.entrypoint.main.elastic.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.impl.entrypoint.main.LoopbackHttpExchange;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.xml.MisaRiaHttpXmlOutputConverterImpl;
import com.misaria.impl.util.http.MisaRiaHttpRequestApiId;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static com.misaria.impl.entrypoint.main.LoopbackHttpExchange.request;
import static com.misaria.impl.entrypoint.main.LoopbackHttpExchange.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The answers the elastic HTTP gateway gives before a request reaches a microservice. The entry
 * point has no process manager: each request here is answered before doProcess, and one that got
 * that far would fail with a NullPointerException answered as 500, never as the 4xx checked here.
 */
class MisaRiaElasticHttpMainServerEntryPointImplTest {

    private static final String JSON = "Content-Type: application/json";
    private static MisaRiaElasticHttpMainServerEntryPointImpl entryPoint;

    @BeforeAll
    static void startEntryPoint() {
        LoopbackHttpExchange.fillSystemContainer();
        // The preflight test compares this entry point, built with true as the second argument,
        // against one built with false.
        entryPoint = new MisaRiaElasticHttpMainServerEntryPointImpl(false, true);
        entryPoint.setName("elastic");
        entryPoint.setDefaultApiId(MisaRiaHttpRequestApiId.RMC);
        entryPoint.start();
    }

    @AfterAll
    static void stopEntryPoint() {
        entryPoint.stop();
    }

    @Test
    void anUnsupportedContentTypeIsAnswered415BeforeAnyOtherCheck() throws Exception {
        // Both methods get 415, so the content type is checked before the method. The unsupported
        // Accept header also loses to the 415.
        for (String method : new String[]{"POST", "GET"}) {
            LoopbackHttpExchange answer = send(entryPoint, request(method, "/app?x=1", "a=1", "Content-Type: text/plain", "Accept: text/html"));

            assertEquals(415, answer.status, method);
            assertEquals("text/plain", answer.headers.get("Content-Type"));
            assertTrue(answer.body.startsWith("Wrong Content-Type header:text/plain"), answer.body);
        }
    }

    @Test
    void anAcceptHeaderThatMatchesNoSupportedTypeIsAnswered406() throws Exception {
        // Neither listed type is supported, so the answer is 406 even though the request's
        // Content-Type is JSON.
        LoopbackHttpExchange answer = send(entryPoint, request("POST", "/app/service/method", "[]", JSON, "Accept: text/html, image/*;q=0.5"));

        assertEquals(406, answer.status);
        assertEquals("text/plain", answer.headers.get("Content-Type"));
    }

    @Test
    void contentTypeAndAcceptMustAgreeAndOneOfThemIsRequired() throws Exception {
        LoopbackHttpExchange differing = send(entryPoint, request("POST", "/app/service/method", "[]", JSON, "Accept: application/xml"));
        // "json" has no slash and cannot be parsed as a media type.
        LoopbackHttpExchange unparsable = send(entryPoint, request("POST", "/app/service/method", "[]", "Content-Type: json"));
        // With neither header present, the error is plain text naming the missing header.
        LoopbackHttpExchange neither = send(entryPoint, request("POST", "/app/service/method", "[]"));

        assertEquals(400, differing.status);
        assertTrue(differing.body.startsWith("Request and response content-types cannot differ"), differing.body);
        assertEquals(400, unparsable.status);
        assertEquals("text/plain", unparsable.headers.get("Content-Type"));
        assertEquals(400, neither.status);
        assertEquals("Content-Type header required.", neither.body);
    }

    @Test
    void aMethodOtherThanPostIsAnswered405InTheNegotiatedType() throws Exception {
        LoopbackHttpExchange json = send(entryPoint, request("GET", "/app/service/method?x=1", "", JSON));
        // There is no Content-Type here, so the Accept header alone chooses XML, and the answer's
        // type is application/xml.
        LoopbackHttpExchange xml = send(entryPoint, request("PUT", "/app/service/method", "<paramArray/>", "Accept: text/xml"));

        assertEquals(405, json.status);
        assertEquals("application/json", json.headers.get("Content-Type"));
        assertEquals("*", json.headers.get("Access-Control-Allow-Origin"));
        // Content-Length must count UTF-8 bytes of the body.
        assertEquals(json.body.getBytes(StandardCharsets.UTF_8).length, Integer.parseInt(json.headers.get("Content-Length")));
        JsonNode model = new ObjectMapper().readTree(json.body);
        assertTrue(model.get("errorMessage").asText().contains("allows only POST requests"), json.body);

        assertEquals(405, xml.status);
        assertEquals("application/xml", xml.headers.get("Content-Type"));
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        assertTrue(root.getElementsByTagName("errorMessage").item(0).getTextContent().contains("allows only POST requests"));

        // A type's own wildcard outranks */* whatever their order.
        LoopbackHttpExchange specific = send(entryPoint, request("GET", "/app/service/method", "", JSON, "Accept: */*;q=0, application/*"));
        assertEquals(405, specific.status);
        assertEquals("application/json", specific.headers.get("Content-Type"));
    }

    @Test
    void aMicroserviceErrorWithAdditionalCodesIsAnsweredAsWellFormedXml() throws Exception {
        MisaRiaExceptionModel model = new MisaRiaExceptionModel();
        model.setErrorMessage("refused");
        model.setAdditionalErrorCodeMap(Map.of("reason", "42"));
        MisaRiaOutputParameter output = new MisaRiaOutputParameter();
        output.setExecutedServiceError(true);
        output.setMisaRiaExceptionModel(model);

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        // The converter returns the whole HTTP message in parts. They are joined and then split
        // once at the first blank line to drop the head.
        for (byte[] part : new MisaRiaHttpXmlOutputConverterImpl(false).createProperTextMessageFromMisaRiaOutputParameter(output)) {
            answer.write(part);
        }
        String body = answer.toString(StandardCharsets.UTF_8).split("\r\n\r\n", 2)[1];
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // Each entry of the additional error code map becomes an element named by its key.
        assertEquals("42", root.getElementsByTagName("reason").item(0).getTextContent());
    }

    @Test
    void aBadPostIsAnswered400WithTheErrorModel() throws Exception {
        // Each row holds the URI, the body, the API id header and a fragment of the expected error
        // message. The rows cover a query string on RMC, an unknown API id, a path without a
        // method segment, an empty path segment, and a JSON object where a parameter array is
        // expected.
        String[][] requests = {
                {"/app/service/method?x=1", "[]", "X-JLNS-API-Id: RMC", "does not support any request's parameters"},
                {"/app/service/method", "[]", "X-JLNS-API-Id: SOAP", "Wrong X-JLNS-API-Id header:SOAP"},
                {"/app/service", "[]", "X-JLNS-API-Id: ROA", "wrong path: /app/service"},
                {"/app/service//method", "[]", "X-JLNS-API-Id: RMC", "wrong path: /app/service//method"},
                {"/app/service/method", "{\"a\": 1}", "X-JLNS-API-Id: RMC", "error while unmarshalling sent data"}};
        for (String[] r : requests) {
            LoopbackHttpExchange answer = send(entryPoint, request("POST", r[0], r[1], JSON, r[2]));

            assertEquals(400, answer.status, r[0] + " " + r[2]);
            assertEquals("application/json", answer.headers.get("Content-Type"));
            assertTrue(new ObjectMapper().readTree(answer.body).get("errorMessage").asText().contains(r[3]), answer.body);
        }
    }

    @Test
    void anOptionsPreflightIsAnsweredBeforeTheChecksOnlyWhenSimpleCorsIsOn() throws Exception {
        // The preflight carries no Content-Type, yet it is answered 200, so it runs before the
        // content-type checks.
        LoopbackHttpExchange answer = send(entryPoint, request("OPTIONS", "/app/service/method", "",
                "Origin: http://localhost", "Access-Control-Request-Method: POST", "Access-Control-Request-Headers: X-JLNS-API-Id, Content-Type"));

        assertEquals(200, answer.status);
        assertEquals("text/plain", answer.headers.get("Content-Type"));
        assertEquals("*", answer.headers.get("Access-Control-Allow-Origin"));
        assertEquals("POST", answer.headers.get("Access-Control-Allow-Methods"));
        assertEquals("X-JLNS-API-Id, Content-Type", answer.headers.get("Access-Control-Allow-Headers"));
        assertEquals("", answer.body);
        // Even a text/plain content type that gives 415 on other methods, and an arbitrary path,
        // get 200 for OPTIONS.
        assertEquals(200, send(entryPoint, request("OPTIONS", "/x?y=1", "", "Content-Type: text/plain")).status);

        // With false as the second argument, OPTIONS is treated like any other non-POST method:
        // 405 and no CORS header.
        MisaRiaElasticHttpMainServerEntryPointImpl withoutCors = new MisaRiaElasticHttpMainServerEntryPointImpl(false, false);
        withoutCors.setDefaultApiId(MisaRiaHttpRequestApiId.RMC);
        withoutCors.start();
        try {
            LoopbackHttpExchange refused = send(withoutCors, request("OPTIONS", "/app/service/method", "", JSON));

            assertEquals(405, refused.status);
            assertFalse(refused.headers.containsKey("Access-Control-Allow-Origin"));
        } finally {
            withoutCors.stop();
        }
    }
}
