package com.misaria.starter.main;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.command.details.MisaRiaCommandDetails;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.io.MisaRiaDesInputStream;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The main server's DES console (SERVERS.consolePort) as its client talks to it: per connection one
 * short-size framed hex of the PBEWithMD5AndDES-encrypted XML request (key from
 * server-resources/salt_password.properties); authenticate is answered the same way, any other
 * command by DES stream text ending in EOM.
 */
class MisaRiaConsoleIT {

    @TempDir
    Path temp;

    private int port;
    private char[] password;
    private byte[] salt;

    @Test
    void consoleAuthenticatesShowsStopsStartsAndRestartsTheExampleMicroservice() throws Exception {
        try (MisaRiaMainServerProcess server = MisaRiaMainServerProcess.start(temp, "example")) {
            List<String> secret = Files.readAllLines(server.home.resolve("server-resources/salt_password.properties"));
            password = secret.get(1).toCharArray();
            salt = MisaRiaSecurityUtil.hexToBytes(secret.get(2).toCharArray());
            try (Reader reader = Files.newBufferedReader(server.home.resolve("start/configuration/main.yml"))) {
                Map<String, Object> configuration = new Yaml().load(reader);
                port = (Integer) MisaRiaProcessKeepersIT.section(configuration, "SERVERS").get("consolePort");
            }

            MisaRiaCommandDetails refused = authenticate("admin", "wrong");
            assertEquals("wrong_password", refused.getCommand());
            assertNull(refused.getSessionKey());
            MisaRiaCommandDetails authenticated = authenticate("admin", "admin");
            assertEquals("user_authenticated", authenticated.getCommand());
            String key = authenticated.getSessionKey();
            assertNotNull(key);

            server.await("show prints example running", () -> exampleLine(key).contains(" state:RUNNING "));
            String stopped = command("appStop", "example", key);
            assertTrue(stopped.contains("microservice:example done"), stopped);
            assertShows(key, "STOPPED");
            String started = command("appStart", "example", key);
            assertTrue(started.contains("microservice:example done"), started);
            assertShows(key, "RUNNING");
            String restarted = command("appRestart", "example", key);
            assertTrue(restarted.contains("microservice:example done"), restarted);
            assertShows(key, "RUNNING");
        }
    }

    private MisaRiaCommandDetails authenticate(String user, String userPassword) throws Exception {
        String xml = MisaRiaUtil.generateProperCommandAsStringInXMLFormat("authenticate", null, false, null)
                .replace("</MISARIA_COMMAND>", "<USER>" + user + "</USER><PASSWORD>" + MisaRiaSecurityUtil.getMD5DigestAsHexString(userPassword)
                        + "</PASSWORD><IP>127.0.0.1</IP><SYSTEM_USER>" + System.getProperty("user.name") + "</SYSTEM_USER></MISARIA_COMMAND>");
        try (Socket socket = send(xml)) {
            String reply = MisaRiaCommunicationProtocolUtil.getStringFromInputStreamBasedOnShortMessageSize(socket);
            return MisaRiaUtil.getMisaRiaCommandDetailsFromRawXMLString(
                    MisaRiaSecurityUtil.getDecryptedWithSaltAndPasswordMessageAsString(password, salt, reply));
        }
    }

    /**
     * The printed lines up to EOM; the DES stream gives no end of stream, so the raw one throws on it.
     */
    private String command(String command, String value, String sessionKey) throws Exception {
        try (Socket socket = send(MisaRiaUtil.generateProperCommandAsStringInXMLFormat(command, value, false, sessionKey))) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new MisaRiaDesInputStream(new FilterInputStream(socket.getInputStream()) {
                @Override
                public int read() throws IOException {
                    int b = super.read();
                    if (b < 0) {
                        throw new EOFException("the console closed the connection before EOM");
                    }
                    return b;
                }
            }, password, salt, null), StandardCharsets.UTF_8));
            StringBuilder printed = new StringBuilder();
            for (String line = reader.readLine(); !line.equals("EOM"); line = reader.readLine()) {
                printed.append(line).append('\n');
            }
            return printed.toString();
        }
    }

    private void assertShows(String sessionKey, String state) {
        String line = exampleLine(sessionKey);
        assertTrue(line.startsWith("microservice:example state:" + state + " "), line);
    }

    private String exampleLine(String sessionKey) {
        try {
            String shown = command("show", null, sessionKey);
            return shown.lines().filter(line -> line.startsWith("microservice:example state:")).findFirst().orElse(shown);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Socket send(String xml) throws Exception {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5000);
        socket.setSoTimeout((int) MisaRiaMainServerProcess.START_TIMEOUT_IN_MILLIS);
        String hex = MisaRiaSecurityUtil.getEncryptedWithSaltAndPasswordMessageAsHexString(password, salt, xml);
        MisaRiaCommunicationProtocolUtil.sendByteArrayByOutputStreamBasedOnShortMessageSize(socket, hex.getBytes(StandardCharsets.UTF_8));
        return socket;
    }
}
