/*
 * Talks to the main server's console, opening a new socket for every request. The constructor
 * loads the shared password and salt, which encrypt and decrypt every message in both directions.
 * authenticate sends the user's MD5 password digest and returns the decrypted answer, and every
 * later command call must pass that answer's session key. Each call opens its socket with connect,
 * encrypts and frames its XML with send, and closes the socket when done. authenticate reads one
 * framed encrypted reply, while command reads decrypted text lines until EOM.
 */
package com.misaria.example.client;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.command.details.MisaRiaCommandDetails;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.io.MisaRiaDesInputStream;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * A client program of the main server's console (SERVERS.consolePort): it authenticates a user of
 * the home's server-resources/user.properties, then sends each command line (its first word the
 * command, the rest its value, e.g. "appStart servlet_example") and prints what the console prints
 * for it up to its end line. Per connection one request: the short-size framed hex of the
 * PBEWithMD5AndDES-encrypted command XML, keyed by the home's server-resources/salt_password.properties;
 * authenticate is answered the same way, any other command by DES stream text ending in EOM.
 * <p>
 * Usage: MisaRiaExampleConsoleClient &lt;home&gt; &lt;host&gt; &lt;consolePort&gt; &lt;user&gt; &lt;password&gt;
 * &lt;command line&gt;..., with start/lib and application/example on the class path. A refused login
 * prints the console's answer (wrong_password, user_not_found) and exits with status 1.
 */
public class MisaRiaExampleConsoleClient {

    /**
     * The line that ends a command's output; command stops at it and does not return it.
     */
    public static final String END_OF_MESSAGE = "EOM";

    /**
     * 5 seconds to open the socket.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 5000;
    // a command waits for the microservices that it starts or stops
    private static final int READ_TIMEOUT_IN_MILLIS = 300000;

    private final String host;
    private final int consolePort;
    /**
     * Read once from salt_password.properties and used for every message in both directions.
     */
    private final char[] password;
    private final byte[] salt;

    /**
     * Reads the key as the console does: the version, the password and the salt as hex, one a line.
     */
    public MisaRiaExampleConsoleClient(Path home, String host, int consolePort) throws IOException {
        // The first line (the version) is skipped. A file with fewer than three lines makes the
        // get calls below throw IndexOutOfBoundsException.
        List<String> lines = Files.readAllLines(home.resolve("server-resources").resolve("salt_password.properties"));
        this.host = host;
        this.consolePort = consolePort;
        this.password = lines.get(1).toCharArray();
        // The salt is stored as hex text and becomes raw bytes here.
        this.salt = MisaRiaSecurityUtil.hexToBytes(lines.get(2).toCharArray());
    }

    /**
     * The console's answer: user_authenticated with the session key, or wrong_password or
     * user_not_found without one.
     */
    public MisaRiaCommandDetails authenticate(String user, String userPassword) throws Exception {
        try (Socket socket = connect()) {
            // The generated command XML gets the login fields inserted just before its closing
            // tag. String.replace leaves the text unchanged if that tag is absent, in which case
            // no login fields are added.
            send(socket, MisaRiaUtil.generateProperCommandAsStringInXMLFormat("authenticate", null, false, null)
                    .replace("</MISARIA_COMMAND>", "<USER>" + user + "</USER>"
                            + "<PASSWORD>" + MisaRiaSecurityUtil.getMD5DigestAsHexString(userPassword) + "</PASSWORD>"
                            + "<IP>" + socket.getLocalAddress().getHostAddress() + "</IP>"
                            + "<SYSTEM_USER>" + System.getProperty("user.name") + "</SYSTEM_USER></MISARIA_COMMAND>"));
            // The reply is one short-size framed hex string, encrypted like the request, so it is
            // decrypted with the same password and salt before it is parsed as command XML.
            String reply = MisaRiaCommunicationProtocolUtil.getStringFromInputStreamBasedOnShortMessageSize(socket);
            return MisaRiaUtil.getMisaRiaCommandDetailsFromRawXMLString(
                    MisaRiaSecurityUtil.getDecryptedWithSaltAndPasswordMessageAsString(password, salt, reply));
        }
    }

    /**
     * Sends one command line of the session and gives back the lines that the console prints up
     * to EOM.
     */
    public String command(String commandLine, String sessionKey) throws Exception {
        // The split limit of 2 keeps the rest whole. "appStart servlet_example" gives command
        // appStart and value servlet_example, while "status" alone gives a null value.
        String[] commandAndValue = commandLine.trim().split(" ", 2);
        String value = commandAndValue.length > 1 ? commandAndValue[1].trim() : null;
        try (Socket socket = connect()) {
            send(socket, MisaRiaUtil.generateProperCommandAsStringInXMLFormat(commandAndValue[0], value, false, sessionKey));
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new MisaRiaDesInputStream(socket.getInputStream(), password, salt, null), StandardCharsets.UTF_8));
            StringBuilder printed = new StringBuilder();
            // The loop ends only at an EOM line. A null line means the stream ended first.
            for (String line = reader.readLine(); !END_OF_MESSAGE.equals(line); line = reader.readLine()) {
                if (line == null) {
                    throw new EOFException("the console closed the connection before " + END_OF_MESSAGE);
                }
                printed.append(line).append(System.lineSeparator());
            }
            // Each printed line ends with the platform's line separator, and the EOM line itself
            // is not included.
            return printed.toString();
        }
    }

    /**
     * The connect timeout bounds opening the socket, and the SO timeout bounds each read, so a
     * console that stays silent for 300 seconds gives SocketTimeoutException.
     */
    private Socket connect() throws IOException {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, consolePort), CONNECTION_TIMEOUT_IN_MILLIS);
        socket.setSoTimeout(READ_TIMEOUT_IN_MILLIS);
        return socket;
    }

    private void send(Socket socket, String xml) throws Exception {
        // The XML is encrypted into hex text, and the UTF-8 bytes of that hex are sent behind a
        // short size header.
        String hex = MisaRiaSecurityUtil.getEncryptedWithSaltAndPasswordMessageAsHexString(password, salt, xml);
        MisaRiaCommunicationProtocolUtil.sendByteArrayByOutputStreamBasedOnShortMessageSize(socket, hex.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        // At least one command line is required after the five fixed arguments.
        if (args.length < 6) {
            System.err.println("usage: " + MisaRiaExampleConsoleClient.class.getName()
                    + " <home> <host> <consolePort> <user> <password> <command line>...");
            System.exit(2);
        }
        MisaRiaExampleConsoleClient client = new MisaRiaExampleConsoleClient(Path.of(args[0]), args[1], Integer.parseInt(args[2]));
        MisaRiaCommandDetails answer = client.authenticate(args[3], args[4]);
        // A missing session key means the login was refused. The answer's command then holds the
        // reason, which is printed before exiting with status 1.
        if (answer.getSessionKey() == null) {
            System.out.println(answer.getCommand());
            System.exit(1);
        }
        // Command lines from the sixth argument on are sent in order, each on its own connection
        // and with the same session key.
        for (int i = 5; i < args.length; i++) {
            System.out.print(client.command(args[i], answer.getSessionKey()));
        }
    }
}
