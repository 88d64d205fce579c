/*
 * Starts one main server with the example microservice for the whole class and keeps it running
 * across the ordered tests. It compares the microservice's configuration file on disk with what
 * the HTTP and binary information entry points answer. It then stops and starts the microservice
 * through a console transmission session and checks its state and activation there and in the
 * information. Test 2 counts on test 1 leaving the example running, and the setup waits for
 * RUNNING before either test runs.
 */
package com.misaria.starter.main;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.impl.serialize.MisaRiaFSTSerializerImpl;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.impl.util.communication.function.SerializeDeserializeFunction;
import com.misaria.impl.util.communication.function.exception.SerializeDeserializeFunctionException;
import com.misaria.impl.util.communication.protocol.transmission.MisaRiaCommunicationTransmissionProtocolUtil;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Microservice management as the program reaches it from a real main server: a microservice's
 * configuration (the process manager's getMicroserviceConfigurationAsMap) read through the
 * information entry points, HTTP and binary, from the monitoring's environment state; and its
 * activation for routing (isActivatedMicroservice) read through the information and the console's
 * show, kept over a stop and a start. Upload, configuration writes, activation changes and the
 * peers' state have no caller in the program.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MisaRiaMicroserviceManagementIT {

    private static final String EXAMPLE = "example";

    @TempDir
    static Path temp;

    /**
     * Shared by the static helpers and closed once in stopMainServer.
     */
    private static MisaRiaMainServerProcess server;
    /**
     * The binary information port, read from this server's NODE_PEERS entry in main.yml. It is not
     * the same as informationHttpPort.
     */
    private static int informationPort;

    @BeforeAll
    static void startMainServer() throws Exception {
        server = MisaRiaMainServerProcess.start(temp, EXAMPLE);
        Map<String, Object> configuration = yaml(server.home.resolve("start/configuration/main.yml"));
        // The Integer cast unboxes into an int, so a missing informationPort fails setup with a
        // NullPointerException.
        informationPort = (Integer) MisaRiaProcessKeepersIT.section(MisaRiaProcessKeepersIT.section(configuration, "NODE_PEERS"),
                server.mainServerName).get("informationPort");
        // Waiting here means both ordered tests start with the example already running.
        server.await("the information shows example running", () -> "RUNNING".equals(information("/MICROSERVICES/RUNTIME/state/example/currentProcessState")));
    }

    @AfterAll
    static void stopMainServer() throws Exception {
        if (server != null) {
            server.close();
        }
    }

    @Test
    @Order(1)
    void configurationOfTheMicroserviceIsReadThroughTheInformationEntryPoints() throws Exception {
        // The file on disk is the expected answer for both entry points.
        Map<String, Object> file = yaml(server.home.resolve("application/example/native_configuration.yml"));
        assertTrue(file.containsKey("PROPERTIES"), file.toString());

        JsonNode overHttp = new ObjectMapper().readTree(new URI("http://127.0.0.1:" + server.informationHttpPort
                + "/MICROSERVICES/CONFIGURATION/" + EXAMPLE).toURL());
        // valueToTree turns the YAML map into a tree so the comparison is structural. Object node
        // equality does not depend on key order.
        assertEquals(new ObjectMapper().valueToTree(file), overHttp);

        Object overBinary = binaryInformation("MICROSERVICES/CONFIGURATION/" + EXAMPLE);
        // Compared as maps, so the deserialized values must have the same Java types that
        // SnakeYAML produced, such as Integer rather than Long.
        assertEquals(file, overBinary);
    }

    @Test
    @Order(2)
    void activationOfTheMicroserviceIsReadAndKeptOverAStopAndAStart() throws Exception {
        // Over HTTP the boolean comes back as the text "true" through information's asText. The
        // binary answer keeps it as a Boolean.
        assertEquals("true", information("/MICROSERVICES/RUNTIME/state/example/isActivated"));
        assertEquals(Boolean.TRUE, binaryInformation("MICROSERVICES/RUNTIME/state/example/isActivated"));
        try (MisaRiaTestTransmissionSession session = new MisaRiaTestTransmissionSession(server.transmissionPort)) {
            assertShows(session, "RUNNING", true);

            StringBuilder printed = new StringBuilder();
            // printed is reused for both runs, so on a failure the message shows all console
            // output so far.
            assertEquals(Boolean.TRUE, session.run("appStop " + EXAMPLE, printed), printed.toString());
            // deactivated while it stops, activated again after
            assertShows(session, "STOPPED", true);
            // The HTTP information is polled rather than asserted at once because it can still
            // show the previous state after the console already does.
            server.await("the information shows example stopped", () -> "STOPPED".equals(information("/MICROSERVICES/RUNTIME/state/example/currentProcessState")));
            assertEquals("true", information("/MICROSERVICES/RUNTIME/state/example/isActivated"));

            assertEquals(Boolean.TRUE, session.run("appStart " + EXAMPLE, printed), printed.toString());
            assertShows(session, "RUNNING", true);
            server.await("the information shows example running", () -> "RUNNING".equals(information("/MICROSERVICES/RUNTIME/state/example/currentProcessState")));
            assertEquals("true", information("/MICROSERVICES/RUNTIME/state/example/isActivated"));
        }
    }

    /**
     * The console's show prints a line per configured microservice: its state, previous state and activation.
     */
    private static void assertShows(MisaRiaTestTransmissionSession session, String state, boolean activated) throws Exception {
        StringBuilder printed = new StringBuilder();
        assertEquals(Boolean.TRUE, session.run("show", printed), printed.toString());
        // orElse("") lets a missing line fail the assertion below with the whole show output,
        // rather than throwing NoSuchElementException.
        String line = printed.toString().lines().filter(l -> l.startsWith("microservice:" + EXAMPLE + " state:")).findFirst().orElse("");
        // The space after the state stops a longer state name that begins with the expected one
        // from matching.
        assertTrue(line.startsWith("microservice:" + EXAMPLE + " state:" + state + " ") && line.endsWith(" activated:" + activated), printed.toString());
    }

    /**
     * The binary information entry point: a serialized String path of the state's keys, answered
     * by printed lines, the end tag and the serialized part of the state.
     */
    private static Object binaryInformation(String path) throws Exception {
        StringBuilder printed = new StringBuilder();
        // Collects every line the entry point prints, so a deserialize failure can report them.
        PrintStreamFunction lines = line -> printed.append(line).append('\n');
        return MisaRiaCommunicationTransmissionProtocolUtil.getInstance().sendAndReceiveObjectWithPrintStreamingAndSocketManaging(
                30000L, "127.0.0.1", informationPort, 5000, path, false, lines, new SerializeDeserializeFunction() {
                    @Override
                    public byte[] serialize(Object object) throws SerializeDeserializeFunctionException {
                        try {
                            return MisaRiaFSTSerializerImpl.getInstance().serialize(object);
                        } catch (Exception e) {
                            throw new SerializeDeserializeFunctionException("can not serialize:" + object, e);
                        }
                    }

                    @Override
                    public Object deserialize(byte[] bytes) throws SerializeDeserializeFunctionException {
                        try {
                            return MisaRiaFSTSerializerImpl.getInstance().deserialize(bytes);
                        } catch (Exception e) {
                            // The message carries the printed lines, which usually explain why the
                            // answer is not an object.
                            throw new SerializeDeserializeFunctionException("can not deserialize the answer, printed:" + printed, e);
                        }
                    }
                });
    }

    /**
     * Reads the whole state from the root and selects a value with a JSON Pointer. Scalar values
     * come back as text and other nodes as their JSON. Any failure is returned as its text, so an
     * await condition keeps polling instead of aborting.
     */
    private static String information(String pointer) {
        try {
            JsonNode node = new ObjectMapper().readTree(new URI("http://127.0.0.1:" + server.informationHttpPort + "/").toURL()).at(pointer);
            return node.isValueNode() ? node.asText() : node.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Returns whatever SnakeYAML loads, unchecked as a map. An empty file yields null.
     */
    private static Map<String, Object> yaml(Path file) throws Exception {
        try (Reader reader = Files.newBufferedReader(file)) {
            return new Yaml().load(reader);
        }
    }
}
