/*
 * Skips unless an nginx executable is found. Otherwise it starts a main server whose temporary
 * home has the built technical directory copied in and nginx.conf's listen directive moved to a
 * free loopback port. It waits for a pid and an open port, then checks /nginx_status. It points
 * proxy_pass at the gateway's elastic HTTP port and kills nginx by its pid. It waits for a new pid
 * serving the port, then compares an add POST through nginx with the same POST sent straight to
 * the gateway. Finally it stops the server and waits for nginx to go. The finally block closes the
 * server first, then kills any nginx still named in the pid file.
 */
package com.misaria.starter.main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The technical process nginx of the server home (technical/nginx/linux), run by the technical
 * process manager of a main server started from a copy of the built home with the example
 * microservice: nginx starts with the main server and answers on its port; its keeper starts it
 * again after its processes were killed, and then it passes requests to the main server's elastic
 * HTTP gateway; it stops with the main server. Skipped where no nginx is installed.
 */
class MisaRiaTechnicalProcessNginxIT {

    /**
     * Limit for awaitAfterStop, which polls every 500 ms, so about 180 checks.
     */
    private static final long NGINX_TIMEOUT_IN_MILLIS = 90000;

    @TempDir
    Path temp;

    @Test
    void nginxStartsWithTheMainServerIsStartedAgainByItsKeeperAndStopsWithIt() throws Exception {
        // assumeTrue marks the test as skipped, not failed.
        assumeTrue(isNginxInstalled(), "no nginx binary on this machine");
        int nginxPort = MisaRiaMainServerProcess.freePorts(1).get(0);
        // Paths inside the copied home; the test only reads the pid file, which nginx writes.
        Path nginxDirectory = temp.resolve("home/technical/nginx/linux");
        Path nginxConf = nginxDirectory.resolve("conf/nginx.conf");
        Path pidFile = nginxDirectory.resolve("logs/nginx.pid");
        // Declared outside the try so finally can close it; it stays null if start throws.
        MisaRiaMainServerProcess mainServer = null;
        try {
            mainServer = MisaRiaMainServerProcess.start(temp, List.of(), home -> {
                MisaRiaMainServerProcess.copyTree(Path.of(System.getProperty("misaria.home")).resolve("technical"), home.resolve("technical"));
                editNginxConf(nginxConf, "listen\\s+[^;]+;", "listen 127.0.0.1:" + nginxPort + ";");
            }, "example");
            // An effectively final copy for the lambdas, since mainServer is assigned after its
            // declaration.
            MisaRiaMainServerProcess server = mainServer;
            // Waits for both, since a pid alone does not show that the port is open.
            server.await("nginx answers on port " + nginxPort, () -> readPid(pidFile) > 0 && MisaRiaMainServerProcess.isOpen(nginxPort));
            // Kept to tell the restarted nginx from this one.
            long firstPid = readPid(pidFile);
            HttpURLConnection status = (HttpURLConnection) new URL("http://127.0.0.1:" + nginxPort + "/nginx_status").openConnection();
            assertEquals(200, status.getResponseCode());
            assertTrue(String.valueOf(status.getHeaderField("Server")).startsWith("nginx"), "Server header:" + status.getHeaderField("Server"));
            // The body of the stub status page.
            assertTrue(read(status.getInputStream()).contains("Active connections"));

            // now that the gateway's port is known, nginx passes requests to it once it starts again
            editNginxConf(nginxConf, "proxy_pass\\s+http://[^;]+;", "proxy_pass http://127.0.0.1:" + server.elasticHttpPort + ";");
            // its master and worker die as if killed from outside: the keeper sees the pid dead
            kill(firstPid);
            // A different, living pid and an open port are all needed, so neither a stale pid file
            // nor a dying process counts.
            server.await("the keeper has started nginx again", () -> {
                long pid = readPid(pidFile);
                return pid > 0 && pid != firstPid && isAlive(pid) && MisaRiaMainServerProcess.isOpen(nginxPort);
            });
            long secondPid = readPid(pidFile);
            // Each result is {status, body, Server header}.
            String[] throughNginx = post(nginxPort);
            String[] direct = post(server.elasticHttpPort);
            assertTrue(throughNginx[2].startsWith("nginx"), "Server header:" + throughNginx[2]);
            // 502 means nginx did not reach its upstream; this is checked first to give a clearer
            // message than the comparison below.
            assertNotEquals("502", throughNginx[0], "nginx does not reach the gateway");
            // Status and body must match the direct call; the Server headers differ and are not
            // compared.
            assertEquals(direct[0] + " " + direct[1], throughNginx[0] + " " + throughNginx[1]);

            assertTrue(server.stop(), "the main server did not stop, its output:\n" + server.output());
            // Waits on the second pid, since the first is already dead.
            awaitAfterStop("nginx has stopped with the main server", server,
                    () -> !isAlive(secondPid) && !MisaRiaMainServerProcess.isOpen(nginxPort));
        } finally {
            // the main server first, so that its keeper starts nothing any more
            if (mainServer != null) {
                mainServer.close();
            }
            // kill acts only if the pid still belongs to an nginx, so a stale pid now used by
            // another process is left alone.
            long pid = readPid(pidFile);
            if (pid > 0) {
                kill(pid);
            }
        }
    }

    /**
     * The example microservice's add through the gateway, as its README shows: status, body and
     * Server header.
     */
    private static String[] post(int port) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/example/exampleService/add").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream body = connection.getOutputStream()) {
            // The JSON array [2,3] holds add's two arguments.
            body.write("[2,3]".getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        // For codes of 400 and up, getInputStream throws, so the error stream is read; it may be
        // null, which gives an empty body.
        InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String answer = body == null ? "" : read(body);
        String server = connection.getHeaderField("Server");
        connection.disconnect();
        // A missing Server header becomes the text "null", so no element is ever null.
        return new String[]{String.valueOf(code), answer, String.valueOf(server)};
    }

    private static String read(InputStream input) throws IOException {
        // try (input) closes the given stream once it has been read to its end.
        try (input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            input.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private static void editNginxConf(Path nginxConf, String regex, String replacement) throws IOException {
        String conf = Files.readString(nginxConf);
        // replaceAll changes every match; the check only looks at the result, so a file that
        // already holds the replacement passes too.
        String changed = conf.replaceAll(regex, replacement);
        if (!changed.contains(replacement)) {
            fail("nginx.conf has nothing like " + regex + ":\n" + conf);
        }
        Files.writeString(nginxConf, changed);
    }

    private static void awaitAfterStop(String what, MisaRiaMainServerProcess server, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + NGINX_TIMEOUT_IN_MILLIS;
        // The condition is checked before the deadline, so a condition that is already true never
        // fails.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("waiting until " + what + " failed, the main server's output:\n" + server.output());
            }
            Thread.sleep(500);
        }
    }

    private static boolean isNginxInstalled() {
        // Checks a fixed path first, then each PATH directory; it only checks that the file is
        // executable.
        if (new File("/usr/sbin/nginx").canExecute()) {
            return true;
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String directory : path.split(File.pathSeparator)) {
                if (new File(directory, "nginx").canExecute()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The pid in nginx's pid file, 0 while there is none.
     */
    private static long readPid(Path pidFile) {
        try {
            String pid = Files.readString(pidFile).trim();
            // A missing file, an empty file or text that is not a number all give 0.
            return pid.isEmpty() ? 0 : Long.parseLong(pid);
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isAlive(long pid) {
        // A pid with no process gives false.
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    /**
     * Kills the nginx master of that pid and its workers (a pid file may be older than its pid).
     */
    private static void kill(long pid) {
        // Descendants are destroyed first, then the master, and only when the command is an nginx.
        ProcessHandle.of(pid).filter(MisaRiaTechnicalProcessNginxIT::isNginx).ifPresent(master -> {
            master.descendants().forEach(ProcessHandle::destroyForcibly);
            master.destroyForcibly();
        });
    }

    private static boolean isNginx(ProcessHandle process) {
        // Matches the executable path "nginx" or one ending in "/nginx"; with no command
        // information it gives false, so nothing is killed.
        return process.info().command().map(command -> command.equals("nginx") || command.endsWith("/nginx")).orElse(false);
    }
}
