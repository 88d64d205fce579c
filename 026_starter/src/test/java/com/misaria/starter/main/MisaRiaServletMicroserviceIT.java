/*
 * Starts one main server in a temporary home prepared by a callback. The callback copies in the
 * built home's server-lib and rewrites the servlet_example configuration to start on two free
 * ports. The test checks the server's output for the context path. It then calls
 * /servlet_example/hello and expects a JSON greeting. Finally it stops the server and expects the
 * HTTP port to be closed. The configuration must be edited inside the callback, before the server
 * reads it. The try-with-resources closes the server even when an assertion fails.
 */
package com.misaria.starter.main;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The example servlet microservice of the server home (application/servlet_example, the Spring
 * Boot war of 028_servlet_example), set to start with a main server started from a copy of the
 * built home: the process manager starts it through the servlet server and Spring Boot's loader,
 * it answers over HTTP on its port with the context path /&lt;name&gt;, and it stops with the main
 * server.
 */
class MisaRiaServletMicroserviceIT {

    /**
     * Also the context path and the configuration directory under application.
     */
    private static final String MICROSERVICE_NAME = "servlet_example";

    /**
     * A fresh directory per test; the main server's home is built inside it.
     */
    @TempDir
    Path temp;

    @Test
    void servletMicroserviceStartedByTheProcessManagerAnswersOverHttp() throws Exception {
        // The first port is the primary one the test calls; the second is written as the secondary
        // port.
        List<Integer> httpPorts = MisaRiaMainServerProcess.freePorts(2);
        try (MisaRiaMainServerProcess server = MisaRiaMainServerProcess.start(temp, List.of(), home -> {
            // The misaria.home system property must be set; Path.of(null) throws
            // NullPointerException.
            MisaRiaMainServerProcess.copyTree(Path.of(System.getProperty("misaria.home")).resolve("server-lib"), home.resolve("server-lib"));
            // Edits the copy in the temporary home, never the built home.
            setToStartOnPorts(home.resolve("application/" + MICROSERVICE_NAME + "/servlet_configuration.yml"), httpPorts);
        }, MICROSERVICE_NAME)) {
            // The context path line must already be in the output before any HTTP call is made.
            assertTrue(server.output().contains("established servlet context path:/" + MICROSERVICE_NAME),
                    "the main server did not read the context path, its output:\n" + server.output());

            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPorts.get(0) + "/"
                    + MICROSERVICE_NAME + "/hello?name=MisaRia").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // HttpURLConnection's getInputStream throws on an error status, so the status is
            // reported here together with the server's output.
            if (connection.getResponseCode() != 200) {
                fail("the servlet microservice answered " + connection.getResponseCode() + ", the main server's output:\n" + server.output());
            }
            assertTrue(connection.getContentType().startsWith("application/json"), connection.getContentType());
            try (InputStream body = connection.getInputStream()) {
                JsonNode answer = new ObjectMapper().readTree(body);
                // path() gives a missing node when there is no greeting, and asText() then gives
                // "", so the message shows the whole answer.
                assertEquals("hello MisaRia", answer.path("greeting").asText(), answer.toString());
            }

            assertTrue(server.stop(), "the main server did not stop, its output:\n" + server.output());
            // A closed port after stop shows that the microservice ended with the main server.
            assertFalse(MisaRiaMainServerProcess.isOpen(httpPorts.get(0)), "the servlet microservice still answers after the main server stopped");
        }
    }

    /**
     * The copy of its configuration starts it with the main server, on the given primary and
     * secondary HTTP ports.
     */
    @SuppressWarnings("unchecked")
    private static void setToStartOnPorts(Path configurationFile, List<Integer> httpPorts) throws Exception {
        // Loads the file into a map, changes it and writes the whole map back; SnakeYAML keeps no
        // comments, so the rewritten file has none.
        Map<String, Object> configuration;
        try (Reader reader = Files.newBufferedReader(configurationFile)) {
            configuration = new Yaml().load(reader);
        }
        ((Map<String, Object>) configuration.get("PROPERTIES")).put("isStartOnMainServerInitialize", true);
        Map<String, Object> servletServer = (Map<String, Object>) configuration.get("SERVLET_SERVER");
        servletServer.put("httpPrimaryPort", httpPorts.get(0));
        servletServer.put("httpSecondaryPort", httpPorts.get(1));
        try (Writer writer = Files.newBufferedWriter(configurationFile)) {
            new Yaml().dump(configuration, writer);
        }
    }

}
