/*
 * Drives the four HTTP request converters through their common interface. Each one splits a path
 * of exactly /application/service/method into names, copies X-JLNS headers onto the input
 * parameter, and turns the body into the parameter array. The remote method call converters split
 * a JSON array or an XML paramArray into one text element per parameter. The remote object action
 * converters pass the whole body as a single parameter. Any path or body they cannot read raises
 * the converter exception.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.exception.MisaRiaHttpCommunicationLanguageConverterException;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.json.MisaRiaJsonRemoteMethodCallHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.MisaRiaXmlRemoteMethodCallHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remoteobjectaction.impl.json.MisaRiaJsonRemoteObjectActionHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remoteobjectaction.impl.xml.MisaRiaXmlRemoteObjectActionHttpCommunicationLanguageConverterImpl;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The request converters of the elastic HTTP entry point: path, X-JLNS headers and body of an HTTP
 * request turned into the input parameter sent to a microservice.
 */
class MisaRiaHttpCommunicationLanguageConverterTest {

    /**
     * Shared empty header array, so the input parameters carry none of the X-JLNS values.
     */
    private static final Header[] NO_HEADERS = new Header[0];

    /**
     * JSON and XML converters for remote method calls, then JSON and XML converters for remote
     * object actions. Each is a fresh instance per test.
     */
    private final MisaRiaHttpCommunicationLanguageConverter jsonRmc = new MisaRiaJsonRemoteMethodCallHttpCommunicationLanguageConverterImpl();
    private final MisaRiaHttpCommunicationLanguageConverter xmlRmc = new MisaRiaXmlRemoteMethodCallHttpCommunicationLanguageConverterImpl();
    private final MisaRiaHttpCommunicationLanguageConverter jsonRoa = new MisaRiaJsonRemoteObjectActionHttpCommunicationLanguageConverterImpl();
    private final MisaRiaHttpCommunicationLanguageConverter xmlRoa = new MisaRiaXmlRemoteObjectActionHttpCommunicationLanguageConverterImpl();

    @Test
    void jsonRemoteMethodCallKeepsEachArrayElementAsItsJsonTextAndMapsPathAndHeaders() throws Exception {
        // The lowercase privilege header shows that header names are matched without regard to
        // case.
        Header[] headers = {
                new BasicHeader("Content-Type", "application/json"),
                new BasicHeader("X-JLNS-Locale", "pl"),
                new BasicHeader("x-jlns-privilege-names", "reader,writer"),
                new BasicHeader("X-JLNS-Asynchronous-Bus-Name", "bus"),
                new BasicHeader("X-JLNS-Sequence-Name", "sequence"),
                new BasicHeader("X-JLNS-Request-ID", "request-1"),
                new BasicHeader("X-JLNS-Session-ID", "session-1"),
                new BasicHeader("X-JLNS-User", "user"),
                new BasicHeader("X-JLNS-Client-Application-Name", "client"),
                new BasicHeader("X-JLNS-IP", "127.0.0.1")};

        MisaRiaInputParameter input = jsonRmc.createMisaRiaInputParameterFromHttpRequest(
                "/app/service/method", headers, "[\"text\", 1, {\"a\": [2, null]}, true]");

        assertEquals("app", input.getApplicationName());
        assertEquals("service", input.getServiceName());
        assertEquals("method", input.getMethodName());
        // Elements are re-serialised as compact JSON rather than converted to Java values. The
        // string keeps its quotes, and the nested object loses the spaces it had in the body.
        assertArrayEquals(new Object[]{"\"text\"", "1", "{\"a\":[2,null]}", "true"}, input.getParamArray());
        assertEquals(new Locale("pl"), input.getLocale());
        // The privilege header value is split at commas into separate names.
        assertArrayEquals(new String[]{"reader", "writer"}, input.getPrivilegeNames());
        assertEquals("bus", input.getAsynchronousBusName());
        assertEquals("sequence", input.getSequenceName());
        assertEquals("request-1", input.getRequestId());
        assertEquals("session-1", input.getSessionId());
        assertEquals("user", input.getUser());
        assertEquals("client", input.getClientApplicationName());
        assertEquals("127.0.0.1", input.getIp());
    }

    @Test
    void xmlRemoteMethodCallKeepsEachChildOfParamArrayAsRawXml() throws Exception {
        // A single trailing slash after the method is tolerated. The whitespace between children
        // of paramArray is dropped, while the whitespace inside a child is kept as written.
        MisaRiaInputParameter input = xmlRmc.createMisaRiaInputParameterFromHttpRequest("/app/service/method/", NO_HEADERS,
                "<paramArray>\n<string>hello</string>\n<int>5</int>\n<list>\n  <string>a</string>\n</list>\n</paramArray>");

        assertEquals("method", input.getMethodName());
        assertArrayEquals(new Object[]{"<string>hello</string>", "<int>5</int>", "<list>\n  <string>a</string>\n</list>"},
                input.getParamArray());
        // An empty paramArray gives zero parameters, not a single empty one.
        assertArrayEquals(new Object[0], xmlRmc.createMisaRiaInputParameterFromHttpRequest("/a/s/m", NO_HEADERS,
                "<paramArray></paramArray>").getParamArray());
    }

    @Test
    void remoteObjectActionPassesTheWholeBodyAsTheOnlyParameter() throws Exception {
        String body = "{\"name\": \"x\"}";
        MisaRiaInputParameter input = jsonRoa.createMisaRiaInputParameterFromHttpRequest("/app/service/method", NO_HEADERS, body);

        // The body is passed unchanged, spaces included, because this converter does not parse it.
        assertArrayEquals(new Object[]{body}, input.getParamArray());
        assertArrayEquals(new Object[]{"<x/>"}, xmlRoa.createMisaRiaInputParameterFromHttpRequest("/a/s/m", NO_HEADERS, "<x/>").getParamArray());
        // An empty body gives zero parameters rather than one empty string.
        assertArrayEquals(new Object[0], xmlRoa.createMisaRiaInputParameterFromHttpRequest("/a/s/m", NO_HEADERS, "").getParamArray());
    }

    @Test
    void aBodyTheRemoteMethodCallConvertersCannotReadIsRefused() {
        // The JSON method call converter accepts only a complete top-level array. An object, a
        // bare string, a truncated array and an empty body are all refused.
        for (String body : new String[]{"{\"a\": 1}", "\"text\"", "[1, ", ""}) {
            assertThrows(MisaRiaHttpCommunicationLanguageConverterException.class,
                    () -> jsonRmc.createMisaRiaInputParameterFromHttpRequest("/app/service/method", NO_HEADERS, body), body);
        }
        // The XML root must be paramArray and must be closed. Another root, a missing end tag and
        // non-XML text are all refused.
        for (String body : new String[]{"<params>\n<int>1</int>\n</params>", "<paramArray>\n<int>1</int>\n", "not xml"}) {
            assertThrows(MisaRiaHttpCommunicationLanguageConverterException.class,
                    () -> xmlRmc.createMisaRiaInputParameterFromHttpRequest("/app/service/method", NO_HEADERS, body), body);
        }
    }

    @Test
    void aPathOtherThanApplicationServiceMethodIsRefused() {
        // The paths cover these cases: empty, no leading slash, only two segments, four segments,
        // and an empty segment. All four converters refuse every one of them, even with "[]", a
        // body the JSON method call converter would otherwise accept.
        for (String path : new String[]{"", "app/service/method", "/app/service", "/app/service/method/extra", "/app/service//method"}) {
            for (MisaRiaHttpCommunicationLanguageConverter converter : new MisaRiaHttpCommunicationLanguageConverter[]{jsonRmc, xmlRmc, jsonRoa, xmlRoa}) {
                assertThrows(MisaRiaHttpCommunicationLanguageConverterException.class,
                        () -> converter.createMisaRiaInputParameterFromHttpRequest(path, NO_HEADERS, "[]"), path);
            }
        }
    }
}
