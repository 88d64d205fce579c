package com.misaria.starter.main;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the main server as its own JVM from a copy of the built home (misaria.home) with free
 * loopback ports, reads its environment state over the information HTTP entry point and stops it
 * with SIGTERM (its shutdown hook).
 */
class MisaRiaMainServerStarterIT {

    private static final long START_TIMEOUT_IN_MILLIS = 240000;
    private static final long STOP_TIMEOUT_IN_MILLIS = 90000;

    @TempDir
    Path temp;

    @Test
    void mainServerStartsAnswersInformationAsJsonAndStopsCleanly() throws Exception {
        Path builtHome = Path.of(System.getProperty("misaria.home")).toAbsolutePath();
        Path home = temp.resolve("home");
        for (String part : new String[]{"start/configuration", "server-resources", "application"}) {
            copyTree(builtHome.resolve(part), home.resolve(part));
        }
        Files.createSymbolicLink(home.resolve("start/lib"), builtHome.resolve("start/lib"));
        List<Integer> ports = freePorts(8);
        String mainServerName = writeMainYml(home.resolve("start/configuration/main.yml"), ports);
        List<Integer> serverPorts = ports.subList(0, 7);

        Path output = temp.resolve("main_server_output.log");
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(addOpensOfThisJvm());
        command.addAll(List.of("-cp", "lib/*", MisaRiaMainServerStarter.class.getName()));
        ProcessBuilder processBuilder = new ProcessBuilder(command).directory(home.resolve("start").toFile())
                .redirectErrorStream(true).redirectOutput(output.toFile());
        processBuilder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        Process process = processBuilder.start();
        try {
            await("the ports of the main server answer", process, output, () -> serverPorts.stream().allMatch(MisaRiaMainServerStarterIT::isOpen));
            await("the main server has started", process, output, () -> read(output).contains("main server:" + mainServerName + " started"));

            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ports.get(4) + "/").openConnection();
            connection.setRequestProperty("Accept", "application/json");
            assertEquals(200, connection.getResponseCode());
            assertTrue(connection.getContentType().startsWith("application/json"), connection.getContentType());
            try (InputStream body = connection.getInputStream()) {
                JsonNode state = new ObjectMapper().readTree(body);
                assertTrue(state.isObject() && state.size() > 0, state.toString());
            }

            process.destroy();
            assertTrue(process.waitFor(STOP_TIMEOUT_IN_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS),
                    "the main server did not stop, its output:\n" + read(output));
            for (int port : serverPorts) {
                assertFalse(isOpen(port), "port " + port + " is still open");
            }
            assertTrue(read(output).contains("main server:" + mainServerName + " stopped"), read(output));
        } finally {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly().waitFor();
        }
    }

    /**
     * Ports of NODE_PEERS.&lt;this server&gt; (jlrmc, queue, transmission, information), then
     * SERVERS (informationHttpPort, elasticHttpPort, consolePort), then the microservices' offset.
     */
    private static String writeMainYml(Path mainYml, List<Integer> ports) throws IOException {
        Map<String, Object> configuration;
        try (Reader reader = Files.newBufferedReader(mainYml)) {
            configuration = new Yaml().load(reader);
        }
        String mainServerName = (String) section(configuration, "MAIN_SERVER").get("name");
        Map<String, Object> thisServer = section(section(configuration, "NODE_PEERS"), mainServerName);
        thisServer.put("ip", "127.0.0.1");
        thisServer.put("jlrmcPort", ports.get(0));
        thisServer.put("queuePort", ports.get(1));
        thisServer.put("transmissionPort", ports.get(2));
        thisServer.put("informationPort", ports.get(3));
        Map<String, Object> servers = section(configuration, "SERVERS");
        servers.put("bindAddress", "127.0.0.1");
        servers.put("informationHttpPort", ports.get(4));
        servers.put("elasticHttpPort", ports.get(5));
        servers.put("consolePort", ports.get(6));
        servers.remove("proxyPort");
        section(configuration, "PROCESS_MANAGER").put("microservicesPortOffset", ports.get(7));
        try (Writer writer = Files.newBufferedWriter(mainYml)) {
            new Yaml().dump(configuration, writer);
        }
        return mainServerName;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> map, String key) {
        return (Map<String, Object>) map.get(key);
    }

    private static List<String> addOpensOfThisJvm() {
        List<String> addOpens = new ArrayList<>();
        List<String> arguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        for (int i = 0; i < arguments.size(); i++) {
            if (arguments.get(i).startsWith("--add-opens=")) {
                addOpens.add(arguments.get(i));
            } else if (arguments.get(i).equals("--add-opens") && i + 1 < arguments.size()) {
                addOpens.add("--add-opens=" + arguments.get(++i));
            }
        }
        return addOpens;
    }

    private static List<Integer> freePorts(int amount) throws IOException {
        List<ServerSocket> sockets = new ArrayList<>();
        try {
            for (int i = 0; i < amount; i++) {
                sockets.add(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
            }
            return sockets.stream().map(ServerSocket::getLocalPort).toList();
        } finally {
            for (ServerSocket socket : sockets) {
                socket.close();
            }
        }
    }

    private static boolean isOpen(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void await(String what, Process process, Path output, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + START_TIMEOUT_IN_MILLIS;
        while (!condition.getAsBoolean()) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                fail("waiting until " + what + " failed (process alive:" + process.isAlive() + "), its output:\n" + read(output));
            }
            Thread.sleep(500);
        }
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "can not read " + file + ": " + e;
        }
    }

    private static void copyTree(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
