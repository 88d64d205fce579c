/*
 * Test helper that sends one raw HTTP request to an entry point over a loopback socket and parses
 * the answer into a status, headers and a body. send builds the server and client sockets, runs
 * doEntry on a separate thread, and reads until the connection closes. The private constructor
 * splits the answer at the first blank line. fillSystemContainer must run before the entry points
 * are built, and request formats the raw text.
 */
package com.misaria.impl.entrypoint.main;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.logger.impl.empty.MisaRiaEmptyLoggerImpl;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;
import com.misaria.interfaces.entrypoint.MisaRiaMainServerEntryPoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * One raw HTTP exchange with a main-server entry point: a connection accepted on a free loopback
 * port is wrapped and handed to doEntry, as a native server's pool thread does, and the answer is
 * read until the entry point closes the connection.
 */
public final class LoopbackHttpExchange {

    /**
     * This is -1 when the first line does not begin with "HTTP/". An empty answer splits into one
     * empty line and gives -1.
     */
    public final int status;
    /**
     * Case-insensitive, so get("Content-Type") matches any casing the entry point writes. A
     * repeated header keeps its last value.
     */
    public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public final String body;

    private LoopbackHttpExchange(String answer) {
        int headerEnd = answer.indexOf("\r\n\r\n");
        // With no blank line, the whole answer is read as status and header lines, and the body is
        // empty.
        String[] lines = (headerEnd < 0 ? answer : answer.substring(0, headerEnd)).split("\r\n");
        String[] statusLine = lines[0].split(" ");
        status = statusLine[0].startsWith("HTTP/") ? Integer.parseInt(statusLine[1]) : -1;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
        }
        body = headerEnd < 0 ? "" : answer.substring(headerEnd + 4);
    }

    /**
     * The logger and serializer that the entry points take from the system container when built.
     */
    public static void fillSystemContainer() {
        MisaRiaSystemContainer.getInstance().setMisaRiaLogger(MisaRiaEmptyLoggerImpl.getInstance());
        MisaRiaSystemContainer.getInstance().setMisaRiaSerializer(MisaRiaFSTSerializerImpl.getInstance());
    }

    public static LoopbackHttpExchange send(MisaRiaMainServerEntryPoint entryPoint, String request) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 picks a free port. The client connects into the backlog before accept is called,
        // which is why all three resources can open in a single try.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, listener.getLocalPort());
             Socket accepted = listener.accept()) {
            // Reads that stall for ten seconds throw instead of hanging the test.
            client.setSoTimeout(10000);
            // doEntry runs on its own thread because this thread must write the request and read
            // the answer at the same time.
            Thread served = new Thread(() -> entryPoint.doEntry(new MisaRiaSocketWrapper(accepted, null), "test-server"));
            served.start();
            try {
                client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                client.getOutputStream().flush();
                // readAllBytes returns only at end of stream, so the answer is complete only once
                // the entry point closes the connection.
                return new LoopbackHttpExchange(new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                // Closing the server side first lets a doEntry still blocked on reading fail and
                // return, so the join below can end.
                closeQuietly(accepted);
                served.join(10000);
                assertFalse(served.isAlive(), "doEntry did not return");
            }
        }
    }

    /**
     * A request with the given headers (each "Name: value") and a Content-Length for its body.
     */
    public static String request(String method, String uri, String body, String... headers) {
        // Content-Length is the UTF-8 byte count, not the character count, so a body of "é" sends
        // 2.
        StringBuilder sb = new StringBuilder(method).append(' ').append(uri).append(" HTTP/1.1\r\nHost: localhost\r\n");
        for (String header : headers) {
            sb.append(header).append("\r\n");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        return sb.append("Content-Length: ").append(bytes.length).append("\r\n\r\n").append(body).toString();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
