/*
 * Starts a main server in its own process under the temporary folder and asks the information HTTP
 * entry point for JSON at its root. It then stops the server and checks that none of the server's
 * ports still accepts connections and that the output reports the stop. The try-with-resources
 * closes the process even when an earlier assertion fails.
 */
package com.misaria.starter.main;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the main server as its own JVM from a copy of the built home (misaria.home) with free
 * loopback ports, reads its environment state over the information HTTP entry point and stops it
 * with SIGTERM (its shutdown hook).
 */
class MisaRiaMainServerStarterIT {

    @TempDir
    Path temp;

    @Test
    void mainServerStartsAnswersInformationAsJsonAndStopsCleanly() throws Exception {
        try (MisaRiaMainServerProcess server = MisaRiaMainServerProcess.start(temp)) {
            // Only the root path is asked. getResponseCode below is what actually sends the
            // request.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.informationHttpPort + "/").openConnection();
            connection.setRequestProperty("Accept", "application/json");
            assertEquals(200, connection.getResponseCode());
            // Checked with startsWith so that a parameter after the media type, such as a charset,
            // still passes.
            assertTrue(connection.getContentType().startsWith("application/json"), connection.getContentType());
            try (InputStream body = connection.getInputStream()) {
                JsonNode state = new ObjectMapper().readTree(body);
                assertTrue(state.isObject() && state.size() > 0, state.toString());
            }

            // Stopped inside the try because the port and output checks below are only meaningful
            // after the stop.
            assertTrue(server.stop(), "the main server did not stop, its output:\n" + server.output());
            for (int port : server.serverPorts) {
                assertFalse(MisaRiaMainServerProcess.isOpen(port), "port " + port + " is still open");
            }
            // The stop line names the server by its mainServerName, so it is read from the output
            // only after stop has returned.
            assertTrue(server.output().contains("main server:" + server.mainServerName + " stopped"), server.output());
        }
    }
}
