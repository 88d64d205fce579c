/*
 * A fresh main server with only the example microservice runs inside try-with-resources for the
 * single test. The test reads the console port from the rewritten main.yml and authenticates one
 * client object, whose session key is reused for every show and app command. The one-shot cases
 * (wrong password ending with status 1, show plus appStop ending with status 0) go through
 * runClient, which runs the client's main in a separate JVM. The fields home and port are set
 * inside the test before runClient reads them. The order of the steps matters: stop, then a
 * restart that fails because example is not running, then start, then restart.
 */
package com.misaria.starter.main;

import com.misaria.example.client.MisaRiaExampleConsoleClient;
import com.misaria.impl.util.command.details.MisaRiaCommandDetails;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main server's DES console (SERVERS.consolePort) through the example's console client, as
 * its own program (MisaRiaExampleConsoleClient.main) and as an object that keeps one session.
 */
class MisaRiaConsoleIT {

    /**
     * An instance field, so every test method gets its own temporary home.
     */
    @TempDir
    Path temp;

    private Path home;
    private int port;

    @Test
    void consoleAuthenticatesShowsStopsStartsAndRestartsTheExampleMicroservice() throws Exception {
        try (MisaRiaMainServerProcess server = MisaRiaMainServerProcess.start(temp, "example")) {
            home = server.home;
            try (Reader reader = Files.newBufferedReader(server.home.resolve("start/configuration/main.yml"))) {
                Map<String, Object> configuration = new Yaml().load(reader);
                // SERVERS.consolePort holds the free port that MisaRiaMainServerProcess wrote
                // before the server started.
                port = (Integer) MisaRiaProcessKeepersIT.section(configuration, "SERVERS").get("consolePort");
            }
            MisaRiaExampleConsoleClient client = new MisaRiaExampleConsoleClient(server.home, "127.0.0.1", port);
            MisaRiaCommandDetails authenticated = client.authenticate("admin", "admin");
            assertEquals("user_authenticated", authenticated.getCommand());
            String key = authenticated.getSessionKey();
            assertNotNull(key);
            // Right after the server starts, show may not yet list example as RUNNING, so the
            // check is repeated until it does.
            server.await("show prints example running", () -> exampleLine(client, key).contains(" state:RUNNING "));

            // A wrong password makes the client program print only "wrong_password" and exit with
            // status 1.
            assertEquals("wrong_password", runClient(1, "admin", "wrong", "show").trim());
            // The child program runs show and then appStop; (?s) lets .* cross lines, and the
            // pattern requires the RUNNING line to come before "done".
            String stopped = runClient(0, "admin", "admin", "show", "appStop example");
            assertTrue(stopped.matches("(?s).*microservice:example state:RUNNING .*microservice:example done.*"), stopped);
            assertShows(client, key, "STOPPED");
            // Restarting a stopped microservice is refused with a failure text instead of starting
            // it.
            String notRunning = client.command("appRestart example", key);
            assertTrue(notRunning.contains("microservice:example failed: microservice:example is not running"), notRunning);
            String started = client.command("appStart example", key);
            assertTrue(started.contains("microservice:example done"), started);
            assertShows(client, key, "RUNNING");
            String restarted = client.command("appRestart example", key);
            assertTrue(restarted.contains("microservice:example done"), restarted);
            assertShows(client, key, "RUNNING");
        }
    }

    /**
     * Runs the console client's program from the home on this server's console with the given
     * user, password and command lines; what it printed, once it exited with the given status.
     */
    private String runClient(int status, String... arguments) throws Exception {
        // The child JVM's classpath is the home's start/lib (linked to the built one) plus the
        // example application's jars; its arguments are the home, the host and the console port,
        // followed by the user, the password and the command lines.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", home.resolve("start/lib/*") + File.pathSeparator + home.resolve("application/example/*"),
                MisaRiaExampleConsoleClient.class.getName(), home.toString(), "127.0.0.1", String.valueOf(port)));
        command.addAll(List.of(arguments));
        // stderr is merged into stdout, so the returned text and the assertion messages contain
        // both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            // readAllBytes returns only once the child closes its output; waitFor then bounds the
            // wait for its exit with the start timeout.
            String printed = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(process.waitFor(MisaRiaMainServerProcess.START_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS), printed);
            assertEquals(status, process.exitValue(), printed);
            return printed;
        } finally {
            // The child is killed forcibly in every case, including after a failed assertion.
            process.destroyForcibly();
        }
    }

    private void assertShows(MisaRiaExampleConsoleClient client, String sessionKey, String state) {
        String line = exampleLine(client, sessionKey);
        // The trailing space after the state keeps, for example, "RUNNING" from matching a longer
        // state name.
        assertTrue(line.startsWith("microservice:example state:" + state + " "), line);
    }

    private String exampleLine(MisaRiaExampleConsoleClient client, String sessionKey) {
        try {
            String shown = client.command("show", sessionKey);
            // Without a line for example, the whole show output is returned so that the assertion
            // message displays it.
            return shown.lines().filter(line -> line.startsWith("microservice:example state:")).findFirst().orElse(shown);
        } catch (Exception e) {
            // The checked exception is wrapped because this method is also called from a
            // BooleanSupplier.
            throw new IllegalStateException(e);
        }
    }
}
