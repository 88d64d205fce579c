/*
 * Starts one main server with the example microservice for the whole class and shares it between
 * two tests through static fields that are set only in startMainServer. Calls reach the notice
 * board service through a load-balancing delegator on the server's first client load balancer and
 * a remote proxy built on it. The asynchronous test writes a hand-built input parameter straight
 * to a socket and reads one answer frame. It then polls the notice board through the proxy until
 * the notice appears. The redirect test reads the service port from the information HTTP port,
 * then asks the redirect port without following redirects.
 */
package com.misaria.starter.main;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.example.service.ExampleNoticeBoardService;
import com.misaria.impl.client.delegator.balance.MisaRiaRMCLoadBalancerDelegatorImpl;
import com.misaria.impl.client.proxy.remote.producer.ext.MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The older entry points of the main server joined by SERVERS.asynchronousJlrmcPort and
 * SERVERS.redirectPort, with the example microservice: a call sent to the asynchronous JLRMC port
 * as an older client sends it is answered at once with a task id and runs afterwards; an HTTP
 * request to the redirect port is sent on to the microservice's own port.
 */
class MisaRiaRedirectAndAsynchronousJlrmcIT {

    /**
     * Both the server start and the proxy use this application name, and it must match the segment
     * in SERVICE_PORT.
     */
    private static final String EXAMPLE_MICROSERVICE = "example";
    /**
     * JSON Pointer into the information document; at() gives a missing node while the port is not
     * there yet, and asInt() then gives 0.
     */
    private static final String SERVICE_PORT = "/MICROSERVICES/RUNTIME/currentPorts/example/servicePort";

    @TempDir
    static Path temp;

    private static MisaRiaMainServerProcess server;
    private static MisaRiaRMCLoadBalancerDelegatorImpl delegator;
    private static ExampleNoticeBoardService exampleNoticeBoardService;

    @BeforeAll
    static void startMainServer() throws Exception {
        server = MisaRiaMainServerProcess.start(temp, EXAMPLE_MICROSERVICE);
        // The delegator uses the same FST serializer that the asynchronous test uses for its raw
        // frames.
        delegator = new MisaRiaRMCLoadBalancerDelegatorImpl(server.clientLoadBalancer(0), MisaRiaFSTSerializerImpl.getInstance());
        // Started before the proxy is built on it, so the first proxy call already has a running
        // delegator.
        delegator.start();
        // In the asynchronous test the proxy only reads the board back, to see the task's effect.
        exampleNoticeBoardService = new MisaRiaRemoteProxyObjectSupportsExceptionProducerImpl(EXAMPLE_MICROSERVICE, delegator)
                .produceObject(ExampleNoticeBoardService.class, "exampleNoticeBoardService");
    }

    @AfterAll
    static void stopMainServer() throws Exception {
        // The nested finally closes the server even if stopping the delegator throws; the null
        // checks cover a start that failed part way.
        try {
            if (delegator != null) {
                delegator.stop();
            }
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }

    @Test
    void aCallToTheAsynchronousJlrmcPortIsAnsweredWithATaskIdAndRunsAfterwards() throws Exception {
        // nanoTime makes the notice unique, so the contains check cannot match an older notice on
        // the same board.
        String notice = "asynchronous at " + System.nanoTime();
        // Builds by hand what the proxy would send: application, bean name, method and the notice
        // as its only argument.
        MisaRiaInputParameter input = new MisaRiaInputParameter();
        input.setApplicationName(EXAMPLE_MICROSERVICE);
        input.setServiceName("exampleNoticeBoardService");
        input.setMethodName("post");
        input.setParamArray(new Object[]{notice});
        input.setSessionId("session-" + System.nanoTime());
        input.setRequestId("request-" + System.nanoTime());

        MisaRiaOutputParameter answer;
        // Timing starts before connect, so answeredInMillis covers connect, send and the answer.
        long sentAt = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            // Connecting may take up to 5 s; the 30 s read timeout bounds the wait for the answer
            // frame.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.asynchronousJlrmcPort), 5000);
            socket.setSoTimeout(30000);
            // One message out and one back over the protocol util, then the socket closes.
            MisaRiaCommunicationProtocolUtil.sendByteArrayByOutputStreamBasedOnIntMessageSize(socket,
                    MisaRiaFSTSerializerImpl.getInstance().serialize(input));
            answer = (MisaRiaOutputParameter) MisaRiaFSTSerializerImpl.getInstance().deserialize(
                    MisaRiaCommunicationProtocolUtil.getByteArrayFromInputStreamBasedOnIntMessageSize(socket));
        }
        long answeredInMillis = System.currentTimeMillis() - sentAt;

        // On a service error, the message shows the exception model.
        assertFalse(answer.isExecutedServiceError(), String.valueOf(answer.getMisaRiaExceptionModel()));
        String taskId = (String) answer.getResultObject();
        // The result must be a non-empty string of hex digits, for example "3fa9"; a null result
        // fails with the message "null".
        assertTrue(taskId != null && taskId.matches("[0-9a-fA-F]+"), taskId);
        // The 5 s limit is far below the 30 s read timeout, so an answer that waited for the work
        // to finish would fail here.
        assertTrue(answeredInMillis < 5000, "answered in " + answeredInMillis + " ms");
        // The post happens after the answer, so the test polls until the notice shows up.
        server.await("the task has posted the notice", () -> exampleNoticeBoardService.notices().contains(notice));
    }

    @Test
    void theRedirectPortSendsARunningMicroservicesPathToItsOwnPortAndAnswers404ToAnUnknownOne() throws Exception {
        // the monitoring manager gathers the ports every few seconds
        server.await("the information shows the example's service port", () -> servicePort() > 0);
        // Read again, since the value from the wait's supplier is not kept.
        int servicePort = servicePort();

        HttpResponse<String> redirect = get("/example/exampleService/add?first=2");
        // The redirect must keep both the path and the query string, only changing the port to the
        // service port.
        assertEquals(302, redirect.statusCode(), redirect.body());
        assertEquals("http://127.0.0.1:" + servicePort + "/example/exampleService/add?first=2",
                redirect.headers().firstValue("Location").orElse(null), redirect.headers().toString());

        // A first path segment that names no running microservice gets 404.
        HttpResponse<String> unknown = get("/nosuchmicroservice/anything");
        assertEquals(404, unknown.statusCode(), unknown.body());
    }

    private static HttpResponse<String> get(String path) throws Exception {
        // A new client per request that never follows redirects, so the 302 and its Location
        // header can be checked; HTTP/1.1 is forced.
        return HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).version(HttpClient.Version.HTTP_1_1).build()
                .send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.redirectPort + path)).GET().build(),
                        HttpResponse.BodyHandlers.ofString());
    }

    private static int servicePort() {
        try {
            // Fetches and parses the whole information document on every call; any failure, such
            // as a port that is not listening yet, gives 0.
            return new ObjectMapper().readTree(new URI("http://127.0.0.1:" + server.informationHttpPort + "/").toURL()).at(SERVICE_PORT).asInt();
        } catch (Exception e) {
            return 0;
        }
    }
}
