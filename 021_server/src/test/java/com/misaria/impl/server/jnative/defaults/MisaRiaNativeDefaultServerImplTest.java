/*
 * Starts a native default server with an entry point that echoes one line, then makes two separate
 * client round trips. It then stops the server in two calls and checks that its port refuses
 * connections. The logger in the shared system container is set to MisaRiaEmptyLoggerImpl before
 * the server is built. The port is chosen by the system and read back after start, so the test
 * never depends on a fixed free port.
 */
package com.misaria.impl.server.jnative.defaults;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.logger.impl.empty.MisaRiaEmptyLoggerImpl;
import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MisaRiaNativeDefaultServerImplTest {

    /**
     * Answers one line with the server name and the line it read, then closes the socket.
     */
    static class EchoEntryPoint implements MisaRiaEntryPoint {
        /**
         * Called with each accepted socket and the name given to the server; try-with-resources
         * closes the socket even when reading or writing throws. The checked IOException is
         * rethrown unchecked because doEntry declares none.
         */
        public void doEntry(Socket socket, String serverName) {
            try (socket) {
                // readLine returns null if the client closes without sending a line, and the reply
                // then becomes "echo:null".
                String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                // Autoflush makes println send the reply at once, before the socket is closed.
                new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(serverName + ":" + line);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public MisaRiaEntryPointType getMisaRiaEntryPointType() {
            return MisaRiaEntryPointType.JLRMC;
        }

        /**
         * The setters and lifecycle methods do nothing; the server only needs doEntry and the two
         * fixed type getters here.
         */
        public void setMisaRiaEntryPointType(MisaRiaEntryPointType misaRiaEntryPointType) {
        }

        public void setSerializationType(MisaRiaSerializationType misaRiaSerializationType) {
        }

        public MisaRiaSerializationType getMisaRiaSerializationType() {
            return MisaRiaSerializationType.DEFAULT;
        }

        public void setMisaRiaServiceProcessor(MisaRiaServiceProcessor misaRiaServiceProcessor) {
        }

        public void setSilentErrorMessageMode(boolean isSilentErrorMessageMode) {
        }

        public void setSilentStackTraceMode(boolean isSilentStackTraceMode) {
        }

        public void start() {
        }

        public void stop() {
        }
    }

    @Test
    void theServerHandsEachConnectionToItsEntryPointUntilItStops() throws Exception {
        MisaRiaSystemContainer.getInstance().setMisaRiaLogger(MisaRiaEmptyLoggerImpl.getInstance());
        MisaRiaNativeDefaultServerImpl server = new MisaRiaNativeDefaultServerImpl("echo");
        server.setMisaRiaEntryPoint(new EchoEntryPoint());
        // Port 0 lets the system choose a free port, read back below once the socket is bound.
        server.setPort(0);
        server.setThreadPoolSize(4);
        server.setWaitToShutdownThreadsOnStop(1000);
        server.start();
        // Read only after start, when the server socket exists and has its local port.
        int port = server.getServerSocket().getLocalPort();
        try {
            for (String text : new String[]{"one", "two"}) {
                // Each text opens its own connection, so the second round trip also shows the
                // server keeps accepting after the first socket has been closed.
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    new PrintStream(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(text);
                    assertEquals("echo:" + text, new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
                }
            }
        } finally {
            // Placed in finally so a failed assertion still stops the server and releases its
            // threads and port.
            server.beginStop();
            server.commitStop();
        }
        // With the server stopped nothing listens on the port, so connecting over loopback is
        // refused with ConnectException.
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), port));
    }
}
