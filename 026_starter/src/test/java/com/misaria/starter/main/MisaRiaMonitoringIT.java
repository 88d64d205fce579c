/*
 * Starts main servers whose JVMs expose the standard JMX agent and whose main.yml sets the
 * monitoring refresh to 1 s, with or without isJMXEnable. With it, the test reads the
 * allEnvironmentState MBean over a connector and checks its one read-only attribute and its nested
 * maps of string values. It also checks that the state changes between refreshes and follows a
 * stop and start of the example microservice. Without it, the platform MBeans are present but the
 * com.misaria.jmx domain is empty. The helpers walk the MBean's nested maps by keys or the HTTP
 * information by JSON Pointer, and both poll until the refreshed state shows what is expected.
 */
package com.misaria.starter.main;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The monitoring manager of a real main server, as main.yml's MONITORING_MANAGER sets it: the
 * environment state refreshed every howOftenRefreshAllEnvironmentStateInMillis (1 s here), and,
 * with isJMXEnable, its MBean com.misaria.jmx:type=allEnvironmentState on the platform MBean
 * server, read here over a JMX connector (the main server's JVM runs with the standard
 * com.sun.management.jmxremote properties on a free loopback port); without it no MBean.
 */
class MisaRiaMonitoringIT {

    private static final String MBEAN_NAME = "com.misaria.jmx:type=allEnvironmentState";
    private static final String ATTRIBUTE = "AllEnvironmentState";
    /**
     * Also sets the sampling loop: an 8 s window polled every 200 ms.
     */
    private static final int REFRESH_IN_MILLIS = 1000;

    @TempDir
    Path temp;

    @Test
    void environmentStateIsRefreshedAndReadOverJmxFromItsMBean() throws Exception {
        // The port is picked before start because the same number goes into the server's JVM
        // options and into the connector's URL.
        int jmxPort = MisaRiaMainServerProcess.freePorts(1).get(0);
        // The connector is opened after the server is started and is closed before it.
        try (MisaRiaMainServerProcess server = MisaRiaMainServerProcess.start(temp, jmxOptions(jmxPort),
                home -> monitoring(home, REFRESH_IN_MILLIS, true), "example");
             JMXConnector connector = JMXConnectorFactory.connect(
                     new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi"))) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            ObjectName name = new ObjectName(MBEAN_NAME);
            assertTrue(connection.isRegistered(name), MBEAN_NAME + " is not registered");
            MBeanAttributeInfo[] attributes = connection.getMBeanInfo(name).getAttributes();
            // Exactly one attribute, and it is readable and not writable.
            assertEquals(1, attributes.length, Arrays.toString(attributes));
            assertEquals(ATTRIBUTE, attributes[0].getName());
            assertTrue(attributes[0].isReadable() && !attributes[0].isWritable());

            // Waiting for a numeric pid makes sure the state read below comes from a refresh after
            // the example started.
            awaitJmx(server, connection, "example has a pid", MisaRiaMonitoringIT::isPid, "MICROSERVICES", "RUNTIME", "pid", "example");
            Map<?, ?> state = (Map<?, ?>) connection.getAttribute(name, ATTRIBUTE);
            assertTrue(state.keySet().containsAll(List.of("OS", "MAIN_SERVER", "MICROSERVICES")), state.keySet().toString());
            assertEquals("NODE_1", String.valueOf(path(state, "MAIN_SERVER", "CONFIGURATION", "MAIN_SERVER", "name")), String.valueOf(state));
            // every value is turned into a string
            assertTrue(path(state, "MAIN_SERVER", "RUNTIME", "memory", "jvmMaxMemory") instanceof String, String.valueOf(state));
            // Kept so that after the restart the new pid can be told apart from this one.
            String pid = jmx(connection, "MICROSERVICES", "RUNTIME", "pid", "example");
            assertEquals(pid, information(server, "/MICROSERVICES/RUNTIME/pid/example"));
            assertEquals("true", jmx(connection, "MICROSERVICES", "RUNTIME", "state", "example", "isActivated"));
            // The services entry is a string here, so the check is a substring match.
            assertTrue(jmx(connection, "MICROSERVICES", "RUNTIME", "services", "example").contains("exampleService"), String.valueOf(state));
            // an enum value is shown by its getters (MisaRiaRewriteUtil.convertObjectToString): the state's enum has none
            assertEquals("RUNNING", information(server, "/MICROSERVICES/RUNTIME/state/example/currentProcessState"));
            String configuredRefresh = information(server, "/MAIN_SERVER/CONFIGURATION/MONITORING_MANAGER/howOftenRefreshAllEnvironmentStateInMillis");
            assertEquals(String.valueOf(REFRESH_IN_MILLIS), configuredRefresh);

            // refreshed every second: the main server's and the OS's memory and cpu change between refreshes
            List<String> snapshots = new ArrayList<>();
            // Counts changes over about eight refreshes. With a poll every 200 ms, each refresh is
            // read about five times.
            long end = System.currentTimeMillis() + 8 * REFRESH_IN_MILLIS;
            while (System.currentTimeMillis() < end) {
                Map<?, ?> current = (Map<?, ?>) connection.getAttribute(name, ATTRIBUTE);
                String snapshot = path(current, "MAIN_SERVER", "RUNTIME", "memory") + " " + path(current, "MAIN_SERVER", "RUNTIME", "cpu")
                        + " " + path(current, "OS", "RUNTIME");
                // Consecutive equal snapshots are dropped, so the list holds one entry more than
                // the number of changes. For example, if all eight refreshes changed something,
                // the list would hold about nine entries.
                if (snapshots.isEmpty() || !snapshots.get(snapshots.size() - 1).equals(snapshot)) {
                    snapshots.add(snapshot);
                }
                Thread.sleep(REFRESH_IN_MILLIS / 5);
            }
            // At least four entries means at least three changes. One is subtracted in the message
            // because the first snapshot is not a change.
            assertTrue(snapshots.size() >= 4, "the state changed only " + (snapshots.size() - 1) + " times in 8 s: " + snapshots);

            // a change of the microservices shows in the MBean and the information on the next refreshes
            try (MisaRiaTestTransmissionSession session = new MisaRiaTestTransmissionSession(server.transmissionPort)) {
                StringBuilder printed = new StringBuilder();
                assertEquals(Boolean.TRUE, session.run("appStop example", printed), printed.toString());
                // !isPid also accepts null, which is what a removed pid key yields.
                awaitJmx(server, connection, "example has no pid", value -> !isPid(value), "MICROSERVICES", "RUNTIME", "pid", "example");
                server.await("the information shows example stopped", () -> "STOPPED".equals(information(server, "/MICROSERVICES/RUNTIME/state/example/currentProcessState")));
                assertEquals(Boolean.TRUE, session.run("appStart example", printed), printed.toString());
                // Both conditions are needed: a number alone could still be the old pid from
                // before the stop.
                awaitJmx(server, connection, "example has a new pid", value -> isPid(value) && !value.equals(pid), "MICROSERVICES", "RUNTIME", "pid", "example");
                server.await("the information shows example running", () -> "RUNNING".equals(information(server, "/MICROSERVICES/RUNTIME/state/example/currentProcessState")));
            }
        }
    }

    @Test
    void withoutIsJMXEnableNoMBeanIsRegisteredAndTheStateStillAnswers() throws Exception {
        int jmxPort = MisaRiaMainServerProcess.freePorts(1).get(0);
        // The home callback also creates an empty application directory before the server starts.
        try (MisaRiaMainServerProcess server = MisaRiaMainServerProcess.start(temp, jmxOptions(jmxPort), home -> {
            monitoring(home, REFRESH_IN_MILLIS, false);
            // no microservices
            Files.createDirectories(home.resolve("application"));
        }, "no microservice");
             JMXConnector connector = JMXConnectorFactory.connect(
                     new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi"))) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            // Waits until the state is populated, so the isJMXEnable check reads the configured
            // value rather than an error text.
            server.await("the information answers the state", () -> "NODE_1".equals(information(server, "/MAIN_SERVER/CONFIGURATION/MAIN_SERVER/name")));
            assertEquals("false", information(server, "/MAIN_SERVER/CONFIGURATION/MONITORING_MANAGER/isJMXEnable"));
            // the platform MBeans are there, the monitoring's is not
            assertTrue(connection.isRegistered(new ObjectName("java.lang:type=Runtime")));
            assertFalse(connection.isRegistered(new ObjectName(MBEAN_NAME)));
            // The whole domain is queried, so no MBean of the monitoring under another name is
            // registered either.
            assertTrue(connection.queryNames(new ObjectName("com.misaria.jmx:*"), null).isEmpty());
        }
    }

    /**
     * The standard JMX agent of the JVM on a loopback port, without authentication and SSL (a test only).
     */
    private static List<String> jmxOptions(int jmxPort) {
        // The RMI port is set to the registry port, so only the one free port has to be reserved.
        return List.of("-Dcom.sun.management.jmxremote.port=" + jmxPort, "-Dcom.sun.management.jmxremote.rmi.port=" + jmxPort,
                "-Dcom.sun.management.jmxremote.host=127.0.0.1", "-Djava.rmi.server.hostname=127.0.0.1",
                "-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false",
                "-Dcom.sun.management.jmxremote.local.only=true");
    }

    /**
     * Edits main.yml in the copied home. The values are written as an int and a boolean.
     */
    private static void monitoring(Path home, int refreshInMillis, boolean jmx) throws Exception {
        MisaRiaProcessKeepersIT.editYaml(home.resolve("start/configuration/main.yml"), configuration -> {
            Map<String, Object> monitoring = MisaRiaProcessKeepersIT.section(configuration, "MONITORING_MANAGER");
            monitoring.put("howOftenRefreshAllEnvironmentStateInMillis", refreshInMillis);
            monitoring.put("isJMXEnable", jmx);
        });
    }

    /**
     * Waits until the MBean's state at the keys meets the condition; fails with the last state read.
     */
    private static void awaitJmx(MisaRiaMainServerProcess server, MBeanServerConnection connection, String expected,
                                 Predicate<String> condition, String... keys) throws Exception {
        // Polls every 500 ms for up to 60 s. A failure reports the whole MBean state, or the
        // exception from reading it, together with the server's output.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.test(jmx(connection, keys))) {
            if (System.currentTimeMillis() > deadline) {
                Object state;
                try {
                    state = connection.getAttribute(new ObjectName(MBEAN_NAME), ATTRIBUTE);
                } catch (Exception e) {
                    state = e;
                }
                fail("the MBean did not show " + expected + " at " + Arrays.toString(keys) + ", its state:" + state + "\nthe main server's output:\n" + server.output());
            }
            Thread.sleep(500);
        }
    }

    private static boolean isPid(String value) {
        return value != null && value.matches("[0-9]+");
    }

    /**
     * Returns null when a key is missing and the exception's text when the read fails. Either
     * value fails a numeric pid condition, so polling continues.
     */
    private static String jmx(MBeanServerConnection connection, String... keys) {
        try {
            Object value = path((Map<?, ?>) connection.getAttribute(new ObjectName(MBEAN_NAME), ATTRIBUTE), keys);
            return value == null ? null : value.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Returns null as soon as an intermediate value is not a map, and the map itself when no keys
     * are given.
     */
    private static Object path(Map<?, ?> map, String... keys) {
        Object current = map;
        for (String key : keys) {
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    /**
     * Same as the single-server helper in the other tests, but with the server passed in because
     * each test here starts its own.
     */
    private static String information(MisaRiaMainServerProcess server, String pointer) {
        try {
            JsonNode node = new ObjectMapper().readTree(new URI("http://127.0.0.1:" + server.informationHttpPort + "/").toURL()).at(pointer);
            return node.isValueNode() ? node.asText() : node.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }
}
