/*
 * start copies parts of the built home into temp/home, links start/lib to the built one, lets an
 * optional editor change the copy, and then constructs the process. The constructor rewrites
 * main.yml with ten free loopback ports and launches the main server's JVM, whose output goes to a
 * log file. start then waits until the nine server ports accept connections and the log shows the
 * started line. await is the shared polling loop used by the tests; it fails as soon as the main
 * server has exited. stop and close both gather descendant process handles before the main server
 * goes away, so microservice JVMs that outlive it are killed too.
 */
package com.misaria.starter.main;

import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.impl.balancer.ext.impl.priority.MisaRiaPriorityLoadBalancerImpl;
import com.misaria.impl.balancer.structures.property.MisaRiaLoadBalancerProperties;
import com.misaria.impl.balancer.type.MisaRiaBalancerType;
import com.misaria.impl.logger.impl.simple.stdout.MisaRiaSimpleSystemOutLoggerImpl;
import com.misaria.interfaces.balancer.configuration.MisaRiaBalancerConnectionToServerConfiguration;
import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The main server as its own JVM, started from a copy of the built home (system property
 * misaria.home) with free loopback ports; close() stops it with SIGTERM (its shutdown hook stops
 * the microservices) and kills any JVM it started that is still alive.
 */
final class MisaRiaMainServerProcess implements AutoCloseable {

    /**
     * Used by await as the limit for every wait, not only for the start, and by MisaRiaConsoleIT
     * for its child program.
     */
    static final long START_TIMEOUT_IN_MILLIS = 240000;
    static final long STOP_TIMEOUT_IN_MILLIS = 90000;

    final String mainServerName;
    final int jlrmcPort;
    final int transmissionPort;
    final int informationHttpPort;
    final int elasticHttpPort;
    final int redirectPort;
    final int asynchronousJlrmcPort;
    /** The ports of all the main server's own servers. */
    final List<Integer> serverPorts;
    /** The copy of the home it runs from (its working directory is home/start). */
    final Path home;
    private final Path output;
    private final Process process;
    /**
     * Descendants gathered by stop and close; a set, so gathering the same process twice has no
     * effect.
     */
    private final Set<ProcessHandle> children = new HashSet<>();

    /**
     * Starts it and waits until its servers answer and it has started its microservices; with
     * application names, only those microservices of the home are copied.
     */
    static MisaRiaMainServerProcess start(Path temp, String... applications) throws Exception {
        return start(temp, List.of(), null, applications);
    }

    /**
     * As start(temp, applications), with more options on the main server's java command line and
     * a change of the copied home (its main.yml or a microservice's configuration) made before
     * the main server starts; the ports are written into main.yml after the change.
     */
    static MisaRiaMainServerProcess start(Path temp, List<String> jvmOptions, HomeEditor homeEditor, String... applications) throws Exception {
        // The misaria.home system property must be set on the test JVM and must point to a built
        // home.
        Path builtHome = Path.of(System.getProperty("misaria.home")).toAbsolutePath();
        Path home = temp.resolve("home");
        copyTree(builtHome.resolve("start/configuration"), home.resolve("start/configuration"));
        copyTree(builtHome.resolve("server-resources"), home.resolve("server-resources"));
        // Without application names the whole application folder is copied; otherwise only the
        // named folders are copied.
        if (applications.length == 0) {
            copyTree(builtHome.resolve("application"), home.resolve("application"));
        }
        for (String application : applications) {
            copyTree(builtHome.resolve("application").resolve(application), home.resolve("application").resolve(application));
        }
        // Linked rather than copied; home/start already exists at this point because
        // start/configuration was copied above.
        Files.createSymbolicLink(home.resolve("start/lib"), builtHome.resolve("start/lib"));
        // The editor runs before the constructor, so any ports it writes into main.yml are then
        // replaced by free ones.
        if (homeEditor != null) {
            homeEditor.edit(home);
        }
        // Ten ports: four for this node's peer entry, five for SERVERS, and one microservice port
        // offset.
        MisaRiaMainServerProcess server = new MisaRiaMainServerProcess(home, temp.resolve("main_server_output.log"), freePorts(10), jvmOptions);
        try {
            // The ports are checked before the log line, so a server that logs "started" but does
            // not listen still fails here.
            server.await("the ports of the main server answer", () -> server.serverPorts.stream().allMatch(MisaRiaMainServerProcess::isOpen));
            server.await("the main server has started", () -> server.output().contains("main server:" + server.mainServerName + " started"));
            return server;
        } catch (Throwable th) {
            server.close();
            throw th;
        }
    }

    /**
     * Ports: NODE_PEERS.&lt;this server&gt; (jlrmc, queue, transmission, information), then SERVERS
     * (informationHttpPort, elasticHttpPort, consolePort, redirectPort, asynchronousJlrmcPort), then the
     * microservices' offset.
     */
    private MisaRiaMainServerProcess(Path home, Path output, List<Integer> ports, List<String> jvmOptions) throws IOException {
        Path mainYml = home.resolve("start/configuration/main.yml");
        Map<String, Object> configuration;
        try (Reader reader = Files.newBufferedReader(mainYml)) {
            configuration = new Yaml().load(reader);
        }
        // MAIN_SERVER.name must also be a key under NODE_PEERS, or the section lookup returns null
        // and the put below throws.
        mainServerName = (String) section(configuration, "MAIN_SERVER").get("name");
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
        servers.put("redirectPort", ports.get(7));
        servers.put("asynchronousJlrmcPort", ports.get(8));
        // proxyPort gets no free port and is removed from SERVERS instead of being kept from the
        // built home.
        servers.remove("proxyPort");
        // The tenth port is written as PROCESS_MANAGER.microservicesPortOffset; it is not in
        // serverPorts, so start never waits on it.
        section(configuration, "PROCESS_MANAGER").put("microservicesPortOffset", ports.get(9));
        try (Writer writer = Files.newBufferedWriter(mainYml)) {
            new Yaml().dump(configuration, writer);
        }
        jlrmcPort = ports.get(0);
        transmissionPort = ports.get(2);
        informationHttpPort = ports.get(4);
        elasticHttpPort = ports.get(5);
        redirectPort = ports.get(7);
        asynchronousJlrmcPort = ports.get(8);
        // Indexes 0 to 8: jlrmc, queue, transmission and information, then the five SERVERS ports,
        // including consolePort and queuePort, which have no field of their own.
        serverPorts = ports.subList(0, 9);
        this.home = home;
        this.output = output;

        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        // The test JVM's --add-opens options are passed on, so the server gets the same module
        // opens; only the "=" form is emitted.
        command.addAll(addOpensOfThisJvm());
        command.addAll(jvmOptions);
        command.addAll(List.of("-cp", "lib/*", MisaRiaMainServerStarter.class.getName()));
        ProcessBuilder processBuilder = new ProcessBuilder(command).directory(home.resolve("start").toFile())
                .redirectErrorStream(true).redirectOutput(output.toFile());
        processBuilder.environment().put("JAVA_HOME", System.getProperty("java.home"));
        process = processBuilder.start();
    }

    /**
     * Sends SIGTERM and waits for the main server to exit; true when it did in time.
     */
    boolean stop() throws InterruptedException {
        // Descendants are gathered before the destroy because once the main server has exited its
        // children are no longer its descendants.
        process.descendants().forEach(children::add);
        // destroy asks for a normal termination, which lets the main server's shutdown hook stop
        // its microservices.
        process.destroy();
        return process.waitFor(STOP_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        try {
            // stop is skipped when the process has already exited.
            if (process.isAlive()) {
                stop();
            }
        } finally {
            // Descendants are gathered again because stop may not have run, and children may have
            // started after it ran.
            process.descendants().forEach(children::add);
            children.forEach(ProcessHandle::destroyForcibly);
            // Forcing an exit on a process that has already ended does nothing, so this also just
            // waits for it.
            process.destroyForcibly().waitFor();
        }
    }

    /**
     * The main server's JVM; the microservice processes are its children.
     */
    ProcessHandle handle() {
        return process.toHandle();
    }

    String output() {
        try {
            // Reads the whole log on each call; await's conditions call this every 500 ms.
            return new String(Files.readAllBytes(output), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The error is returned as text rather than thrown, so conditions and failure messages
            // built on output() keep working.
            return "can not read " + output + ": " + e;
        }
    }
    /**
     * A client's balancer to this main server alone (JLRMC, and the queue port if not 0), as the
     * example client builds it.
     */
    MisaRiaPriorityLoadBalancerImpl clientLoadBalancer(int queuePort) {
        MisaRiaPriorityLoadBalancerImpl loadBalancer = new MisaRiaPriorityLoadBalancerImpl(
                MisaRiaSimpleSystemOutLoggerImpl.getInstance(), 5000, 1, MisaRiaBalancerType.OUTER_CLIENT);
        MisaRiaBalancerConnectionToServerConfiguration connection = new MisaRiaBalancerConnectionToServerConfiguration();
        connection.setConnectionTimeoutInMilliseconds(5000);
        connection.setReadTimeoutInMilliseconds(30000);
        loadBalancer.setConnectionDetailsToConnectMainServersInZone(connection);
        MisaRiaLoadBalancerProperties properties = new MisaRiaLoadBalancerProperties();
        properties.setMainServerName(mainServerName);
        properties.setMisaRiaMainServerInZoneConfigurations(new MisaRiaMainServerInZoneConfiguration[]{
                new MisaRiaMainServerInZoneConfiguration(mainServerName, "127.0.0.1", jlrmcPort, queuePort, 0, 0)});
        loadBalancer.setMisaRiaLoadBalancerProperties(properties);
        return loadBalancer;
    }


    /**
     * Waits until the condition holds; fails when the main server exits or the start timeout passes.
     */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Every wait gets START_TIMEOUT_IN_MILLIS from the moment it is called.
        long deadline = System.currentTimeMillis() + START_TIMEOUT_IN_MILLIS;
        while (!condition.getAsBoolean()) {
            // Only checked while the condition is false, so a condition that already holds passes
            // even if the main server has exited.
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                fail("waiting until " + what + " failed (main server alive:" + process.isAlive() + "), its output:\n" + output());
            }
            Thread.sleep(500);
        }
    }

    static boolean isOpen(int port) {
        try (Socket socket = new Socket()) {
            // Connects to loopback with a one-second timeout; a refused or timed-out connection
            // counts as not open.
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> map, String key) {
        // Unchecked cast; a missing key gives null.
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

    /**
     * Changes the copied home before the main server starts.
     */
    interface HomeEditor {
        void edit(Path home) throws Exception;
    }

    static List<Integer> freePorts(int amount) throws IOException {
        List<ServerSocket> sockets = new ArrayList<>();
        try {
            for (int i = 0; i < amount; i++) {
                // Port 0 lets the system pick; all sockets are kept open until every port is
                // chosen, so the ten ports are distinct.
                sockets.add(new ServerSocket(0, 1, InetAddress.getLoopbackAddress()));
            }
            return sockets.stream().map(ServerSocket::getLocalPort).toList();
        } finally {
            for (ServerSocket socket : sockets) {
                socket.close();
            }
        }
    }

    /**
     * Copies a folder of the built home; the files keep their permissions (nginx.sh is run as it is).
     */
    static void copyTree(Path source, Path target) throws IOException {
        // A source that is not a folder, such as a home without server-resources, is silently
        // skipped.
        if (!Files.isDirectory(source)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Files.walk yields a folder before its contents, so the target folder exists
                // before its files are copied into it.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    // COPY_ATTRIBUTES keeps file permissions; REPLACE_EXISTING lets a second copy
                    // into the same target overwrite the first.
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
