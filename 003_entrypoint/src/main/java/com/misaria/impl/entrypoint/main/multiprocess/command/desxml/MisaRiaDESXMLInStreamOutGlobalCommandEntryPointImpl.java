/*
 * Runs a socket command endpoint that decrypts one XML request per connection, checks logins
 * against a user file, and lets holders of a session key run server management commands through a
 * shared byte-coded command interpreter. start() loads the shared password and salt and the user
 * table, then launches a background control thread. doInternalEntry hands each accepted socket to
 * executeServerCommand, which sends its reply encrypted and ends every reply except the one to
 * authenticate with an EOM line. Sessions live in a concurrent map keyed by a random hex key and
 * are refreshed on each use, while the control thread drops sessions and running-command records
 * that are older than the timeout. A read-write lock around the set of running commands lets only
 * one state-changing command run at a time across all clients; show, help, ? and logout never
 * enter that set.
 */
package com.misaria.impl.entrypoint.main.multiprocess.command.desxml;

import com.misaria.command.interpreter.bytes.main.MisaRiaMainServerByteCommandInterpreter;
import com.misaria.impl.entrypoint.main.multiprocess.base.MisaRiaBaseAbstractMultiProcessEntryPoint;
import com.misaria.impl.entrypoint.main.multiprocess.command.exception.MisaRiaGlobalSessionCommandEntryPointException;
import com.misaria.impl.entrypoint.main.multiprocess.command.runnable.MisaRiaInfoAboutCommandTimeTakesRunnable;
import com.misaria.impl.entrypoint.main.multiprocess.command.userproperty.MisaRiaRemoteUserProperty;
import com.misaria.impl.entrypoint.main.multiprocess.command.userproperty.structure.MisaRiaCommandStructure;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.command.details.MisaRiaCommandDetails;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.io.MisaRiaDesOutputStream;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;
import com.misaria.impl.util.thread.MisaRiaThreadActivityManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.wrapper.MisaRiaThreadWrapper;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.singleton.manager.MisaRiaSingletonManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Global command entry point: reads encrypted XML commands, authenticates users
 * and binds further commands to the session key given at authentication <br>
 * Only one server operation may be executed at the same time <br>
 */
public class MisaRiaDESXMLInStreamOutGlobalCommandEntryPointImpl extends MisaRiaBaseAbstractMultiProcessEntryPoint {

    /**
     * Maps session key to user record. It is a ConcurrentHashMap because request threads add,
     * refresh and remove entries while the control thread sweeps it for timeouts.
     */
    protected Map<String, MisaRiaRemoteUserProperty> sessionUserMap;
    /**
     * Maps login to the MD5 hex of the password from user.properties. It is filled once in start()
     * and cleared in stop(); if a login appears twice, the later line wins.
     */
    protected Map<String, String> serverUserMap;
    /**
     * Records of the commands now executing. This is a plain HashSet, so every read and change
     * goes through commandOperationLock. While it is non-empty, any new state-changing command is
     * refused.
     */
    protected Set<MisaRiaCommandStructure> serverCurrentExecutingCommandSet;
    /**
     * The write lock makes the emptiness check and the add in executeServerCommand one atomic
     * step, so two clients cannot both see an empty set. The control thread takes the read lock
     * only to copy the set.
     */
    private ReadWriteLock commandOperationLock;
    protected MisaRiaLogger misaRiaLogger;
    /**
     * The default is 1000 * 60 * 10 = 600000 ms, ten minutes. It is the idle limit for sessions
     * and also the age at which a running-command record is dropped. A quarter of it sets the
     * control thread's wait.
     */
    protected long sessionTimeoutInMilliseconds = 1000l * 60l * 10l;
    /**
     * Created once in the constructor. A Thread can be started only once, so start() may succeed
     * at most once per instance.
     */
    protected Thread controlThread;
    /**
     * volatile so that the control loop sees the flag as soon as stop() clears it on another
     * thread.
     */
    protected volatile boolean runControlThread = true;
    protected boolean isCommandExecuted = false;
    /**
     * Salt and password, from the third and second lines of salt_password.properties, key both the
     * decryption of every request and the encryption of every reply; all clients share them.
     */
    protected byte[] encryptedSalt = null;
    protected char[] encryptedPassword = null;
    protected String version = null;
    /**
     * Written after each reply except the one to authenticate, so the client knows the stream of
     * text lines has ended.
     */
    protected static final String EOM = "EOM";
    /**
     * Set after every wait of the control thread, even when the wait throws, so it shows when the
     * loop last passed that point.
     */
    protected long lastControlThreadActivityInMillis;
    /**
     * Assigned inside the control thread's run(), so it stays null until that thread has started;
     * this is why stop() checks it for null.
     */
    private MisaRiaThreadWrapper misaRiaThreadWrapper;
    private MisaRiaThreadActivityManager misaRiaThreadActivityManager;

    /**
     * Only prepares state. No file is read and the control thread is not started until start() is
     * called.
     */
    public MisaRiaDESXMLInStreamOutGlobalCommandEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
        this.commandOperationLock = new ReentrantReadWriteLock();
        this.isCommandExecuted = false;
        this.serverUserMap = new HashMap<String, String>();
        this.sessionUserMap = new ConcurrentHashMap<String, MisaRiaRemoteUserProperty>();
        this.serverCurrentExecutingCommandSet = new HashSet<MisaRiaCommandStructure>();
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.misaRiaThreadActivityManager = MisaRiaThreadActivityManager.getInstance();
        // The thread runs SessionTaskControl, an inner class that reads this instance's fields; it
        // is created here but only started at the end of start().
        this.controlThread = new Thread(new SessionTaskControl());
    }

    /**
     * Delegates with logPeriodicOnDebug set to true.
     */
    public MisaRiaDESXMLInStreamOutGlobalCommandEntryPointImpl() {
        this(true);
    }

    /**
     * start entry point: reads salt, password and users from configuration files
     * and starts the session control thread <br>
     */
    @Override
    public void start() {
        BufferedReader bufferedReader = null;
        try {
            // Both files are looked up in server-resources under the parent of the canonical
            // working directory. For a working directory /srv/x/bin, the first file resolves to
            // /srv/x/server-resources/salt_password.properties.
            String basePath = MisaRiaConstants.SYSTEM_FILE_SEP + "server-resources";
            File file = new File(".");
            file = new File(file.getCanonicalPath());
            file = new File(file.getParent() + basePath);
            String finalPath = file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + "salt_password.properties";
            bufferedReader = new BufferedReader(new FileReader(new File(finalPath)));
            // The file is read by position: first line version, second line password, third line
            // salt in hex. A file with fewer lines makes readLine return null, and the call after
            // it then throws; the outer catch wraps that error.
            this.version = bufferedReader.readLine();
            this.encryptedPassword = bufferedReader.readLine().toCharArray();
            String saltAsHex = bufferedReader.readLine();
            this.encryptedSalt = MisaRiaSecurityUtil.hexToBytes(saltAsHex.toCharArray());
            // Closed here because the variable is reused for the second file; the finally only
            // closes whichever reader the variable holds last.
            bufferedReader.close();

            file = new File(".");
            file = new File(file.getCanonicalPath());
            file = new File(file.getParent() + basePath);
            finalPath = file.getCanonicalPath() + MisaRiaConstants.SYSTEM_FILE_SEP + "user.properties";
            bufferedReader = new BufferedReader(new FileReader(new File(finalPath)));
            String line = "";
            try {
                // Reading stops at end of file or at the first empty line, so any lines after a
                // blank one are ignored.
                while ((line = bufferedReader.readLine()) != null && !line.equals("")) {
                    String user = null;
                    String password = null;
                    try {
                        // Each line is split on colons. 'alice:secret' gives user alice and
                        // password secret, and any further tokens are ignored. A line with no
                        // colon throws NoSuchElementException on the second nextElement, which
                        // makes start() fail.
                        StringTokenizer stringTokenizer = new StringTokenizer(line, ":");
                        user = (String) stringTokenizer.nextElement();
                        password = (String) stringTokenizer.nextElement();
                    } catch (Exception e) {
                        throw new RuntimeException("an error occurred during parse file with users and passwords - information structure of this file");
                    }
                    // The map stores the MD5 hex of the file password. To pass the equals check at
                    // authentication, the client must therefore send that hex digest, not the
                    // plain password.
                    String passwordAsHex = MisaRiaSecurityUtil.getMD5DigestAsHexString(password);
                    this.serverUserMap.put(user, passwordAsHex);
                }
            } catch (Throwable e) {
                throw new RuntimeException("an error occurred during reading user wrapper from file user.wrapper caused by:", e);
            }
            // Started only after both files have loaded without error.
            this.controlThread.start();
        } catch (Throwable e) {
            // Every failure, including the RuntimeExceptions raised above, reaches the caller as a
            // RuntimeException, so a broken configuration file makes start() fail.
            throw new RuntimeException("an error occurred during reading encryptedSalt and users wrapper " +
                    "from configuration files (user.wrapper and encryptedSalt.wrapper) caused by:", e);
        } finally {
            // Closes the reader left open by a failure, or the user file reader. A close error is
            // only logged, so an exception already in flight still propagates.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Throwable e) {
                    misaRiaLogger.log(1, LogMode.ERROR, "an error occurred during closing output stream caused by:", e);
                }
            }
        }
    }

    /**
     * stop entry point: stops the session control thread and clears users and sessions <br>
     */
    @Override
    public void stop() {
        // Clearing the flag ends the control loop at its next check. The interrupt below goes to
        // the same thread so that it does not have to sit out a full wait first, provided
        // waitThread reacts to interrupts.
        this.runControlThread = false;
        // Null when the control thread never reached registration, for example when start() failed
        // or was never called.
        if (this.misaRiaThreadWrapper != null) {
            this.misaRiaThreadActivityManager.unregisterThread(this.misaRiaThreadWrapper);
        }
        try {
            this.controlThread.interrupt();
        } catch (Throwable e) {
            misaRiaLogger.log(23, LogMode.ERROR, "an error occurred during interrupt user session control thread caused by:", e);
        }
        // Once both maps are cleared, every later authenticate answers user_not_found and every
        // request with an old key gets "session expired".
        this.serverUserMap.clear();
        this.sessionUserMap.clear();
    }

    /**
     * executes server command received on the socket and closes the socket afterwards <br>
     *
     * @param socket -socket connected to connected client
     */
    @Override
    public void doInternalEntry(Socket socket) {
        // A failure to get either stream closes the socket and is logged, but the call below still
        // runs. Any exception that comes out of it is logged here.
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            try {
                outputStream = socket.getOutputStream();
            } catch (IOException e) {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, false);
                misaRiaLogger.log(33, LogMode.ERROR,
                        "an error occurred during getting OutputStreamWriter caused by:", e);
            }
            try {
                inputStream = socket.getInputStream();
            } catch (Throwable e) {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, false);
                misaRiaLogger.log(35, LogMode.ERROR,
                        "an error occurred during getting InputStreamReader caused by:", e);
            }
            // The shared password and salt are passed in, so the same keys decrypt the request and
            // encrypt the reply.
            executeServerCommand(socket, inputStream, outputStream, this.encryptedPassword, this.encryptedSalt);
        } catch (Throwable th) {
            misaRiaLogger.log(38, LogMode.ERROR,
                    "an error occurred during executing command caused by:", th);
        } finally {
            // The socket is closed after every request, so each connection carries one command and
            // the client must send its session key again on each new connection.
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, false);
        }
    }

    /**
     * this method execute command on server <br>
     */
    public void executeServerCommand(Socket socket, InputStream inputStream, OutputStream outputStream, char[] passwordToEncrypted, byte[] saltToEncrypted)
            throws MisaRiaGlobalSessionCommandEntryPointException {
        PrintStream printStream = null;
        MisaRiaInfoAboutCommandTimeTakesRunnable misaRiaInfoAboutCommandTimeTakesRunnable = null;
        Thread misaRiaInfoAboutCommandTimeTakesThread = null;
        MisaRiaCommandStructure misaRiaInCurrentThreadCurrentCommandStructure = null;
        String command = null;
        // Cleared only by the authenticate branch, whose reply is a single framed message and must
        // not be followed by EOM.
        boolean invokeFinally = true;
        // One interpreter instance from the singleton manager runs every server command. Each
        // command is passed to it as a fixed byte code, plus an optional argument array.
        MisaRiaMainServerByteCommandInterpreter misaRiaMainServerByteCommandInterpreter = (MisaRiaMainServerByteCommandInterpreter) MisaRiaSingletonManager.getInstanceObjectByClass(MisaRiaMainServerByteCommandInterpreter.class);
        try {
            // Every reply except the one to authenticate goes through this stream. Text is
            // buffered, encrypted by MisaRiaDesOutputStream with the shared keys, and written to
            // the socket; autoflush is on.
            printStream = new PrintStream(new BufferedOutputStream(new MisaRiaDesOutputStream(socket.getOutputStream(), passwordToEncrypted, saltToEncrypted)), true);
            // The whole request arrives as one encrypted string read from the socket. It is then
            // decrypted with the shared password and salt and parsed into command details.
            String encryptedXml = MisaRiaCommunicationProtocolUtil.getStringFromInputStreamBasedOnShortMessageSize(socket);
            String decryptedXml = MisaRiaSecurityUtil.getDecryptedWithSaltAndPasswordMessageAsString(passwordToEncrypted, saltToEncrypted, encryptedXml);
            MisaRiaCommandDetails misaRiaInCurrentThreadCommandDetails = MisaRiaUtil.getMisaRiaCommandDetailsFromRawXMLString(decryptedXml);
            command = misaRiaInCurrentThreadCommandDetails.getCommand();
            // Trimmed so that a padded command such as ' show ' still matches. The record stored
            // later keeps the untrimmed text from the details.
            command = command.trim();
            // Authentication needs no session key. USER, PASSWORD, IP and SYSTEM_USER are read
            // straight from the decrypted XML.
            if (command.equals("authenticate")) {
                String sessionKey = null;
                String user = MisaRiaUtil.getValueFromXml("USER", decryptedXml);
                String password = MisaRiaUtil.getValueFromXml("PASSWORD", decryptedXml);
                String localIp = MisaRiaUtil.getValueFromXml("IP", decryptedXml);
                String systemUserName = MisaRiaUtil.getValueFromXml("SYSTEM_USER", decryptedXml);
                String commandAsXmlOut = "";
                // There are three outcomes: an unknown login gives user_not_found, a digest
                // mismatch gives wrong_password, and a match gives user_authenticated carrying a
                // new session key.
                if (this.serverUserMap.get(user) == null) {
                    commandAsXmlOut = MisaRiaUtil.generateProperCommandAsStringInXMLFormat("user_not_found", null, true, null);
                } else {
                    String passwordToCompare = this.serverUserMap.get(user);
                    if (passwordToCompare.equals(password)) {
                        // Each successful login gets a fresh random hex key, so the same user
                        // logging in twice holds two independent sessions.
                        sessionKey = MisaRiaSecurityUtil.getSecureRandomHexString();
                        commandAsXmlOut = MisaRiaUtil.generateProperCommandAsStringInXMLFormat("user_authenticated", null, false, sessionKey);
                    } else {
                        commandAsXmlOut = MisaRiaUtil.generateProperCommandAsStringInXMLFormat("wrong_password", null, true, null);
                    }
                }
                // This reply is encrypted into a hex string and sent as one framed message, like
                // the request, instead of going through printStream.
                String encryptedCommandAsXmlOut = MisaRiaSecurityUtil.getEncryptedWithSaltAndPasswordMessageAsHexString(passwordToEncrypted, saltToEncrypted, commandAsXmlOut);
                MisaRiaCommunicationProtocolUtil.sendByteArrayByOutputStreamBasedOnShortMessageSize(socket, encryptedCommandAsXmlOut.getBytes("UTF-8"));
                // A session is recorded only when authentication succeeds, and only after the
                // reply has been sent.
                if (sessionKey != null) {
                    MisaRiaRemoteUserProperty misaRiaRemoteUserProperty = new MisaRiaRemoteUserProperty();
                    misaRiaRemoteUserProperty.setLogin(user);
                    misaRiaRemoteUserProperty.setPasswordAsMD5(password);
                    // The remote address is taken from the socket, while the local IP and system
                    // user name are whatever the client put in its XML.
                    misaRiaRemoteUserProperty.setRemoteIp(socket.getRemoteSocketAddress().toString());
                    misaRiaRemoteUserProperty.setLocalIp(localIp);
                    misaRiaRemoteUserProperty.setLastActiveDate(new Date());
                    misaRiaRemoteUserProperty.setSystemUserName(systemUserName);
                    this.sessionUserMap.put(sessionKey, misaRiaRemoteUserProperty);
                    misaRiaLogger.log(1, LogMode.INFO, "user:" + misaRiaRemoteUserProperty + " properly authenticated");
                }
                // Skips EOM in finally, because here the client reads exactly one framed message.
                invokeFinally = false;
                return;
            } else {
                // Every other command must carry the key from an earlier authenticate. If the key
                // is missing, or is not in sessionUserMap because it was never issued, logged out,
                // timed out or cleared by stop, the client gets a one-line error, still followed
                // by EOM from finally.
                String sessionKey = misaRiaInCurrentThreadCommandDetails.getSessionKey();
                if (sessionKey == null) {
                    printStream.println("received session key is null");
                    printStream.flush();
                    return;
                } else {
                    MisaRiaRemoteUserProperty misaRiaRemoteUserProperty = this.sessionUserMap.get(sessionKey);
                    if (misaRiaRemoteUserProperty == null) {
                        printStream.println("session expired");
                        printStream.flush();
                        return;
                    }
                    // Refreshing the date keeps the control thread from expiring an active
                    // session. Putting the same object back also restores the entry if the control
                    // thread removed it between the get above and this point.
                    misaRiaRemoteUserProperty.setLastActiveDate(new Date());
                    this.sessionUserMap.put(sessionKey, misaRiaRemoteUserProperty);
                    // ? and help skip validation and list all commands. Every other command must
                    // appear in CONSOLE_COMMANDS, so quit, bye, logout and show reach their
                    // branches only if they are listed there.
                    if (!command.equals("?") && !command.equals("help")) {
                        if (!isCorrectCommand(command)) {
                            printStream.println("command:" + command + " not recognized");
                            printStream.flush();
                            return;
                        } else if (command.equals("quit") || command.equals("bye") || command.equals("logout")) {
                            this.sessionUserMap.remove(sessionKey);
                            printStream.println("MisaRia Next Server says bye");
                            printStream.flush();
                            return;
                        } else if (command.equals("show")) {
                            misaRiaMainServerByteCommandInterpreter.doCommand((byte) 17, printStream, null);
                        } else {
                            try {
                                // Under the write lock, the request checks for any recorded
                                // command. If one exists, it prints one line per running command
                                // with its login, system user, command and value, then returns.
                                // Otherwise it records itself before the lock is released.
                                commandOperationLock.writeLock().lock();
                                if (this.serverCurrentExecutingCommandSet.size() > 0) {
                                    for (MisaRiaCommandStructure misaRiaExecutingNowByOtherThreadCommandStructure : this.serverCurrentExecutingCommandSet) {
                                        printStream.println("another user described by login:" + misaRiaExecutingNowByOtherThreadCommandStructure.getMisaRiaRemoteUserProperty().getLogin()
                                                + " and system user name:" + misaRiaExecutingNowByOtherThreadCommandStructure.getMisaRiaRemoteUserProperty().getSystemUserName()
                                                + " executing command:" + "'" + misaRiaExecutingNowByOtherThreadCommandStructure.getCommand() + "'"
                                                + " with value:" + "'" + misaRiaExecutingNowByOtherThreadCommandStructure.getCommandValue() + "'"
                                                + ", operation on server can not be executed by more than one user at the same time" +
                                                " - wait for finish this operation and try again");
                                        printStream.flush();
                                    }
                                    // Returning here leaves
                                    // misaRiaInCurrentThreadCurrentCommandStructure null, so
                                    // finally removes nothing from the set. The lock is still
                                    // released and EOM is still sent.
                                    return;
                                }

                                // The record holds the start time the control thread uses to drop
                                // it after sessionTimeoutInMilliseconds, so a command running
                                // longer than that stops blocking others.
                                misaRiaInCurrentThreadCurrentCommandStructure = new MisaRiaCommandStructure(
                                        new Date(), misaRiaInCurrentThreadCommandDetails.getCommand(),
                                        misaRiaInCurrentThreadCommandDetails.getValue(), misaRiaRemoteUserProperty);

                                this.serverCurrentExecutingCommandSet.add(misaRiaInCurrentThreadCurrentCommandStructure);
                            } catch (Throwable th) {
                                misaRiaLogger.log(1, LogMode.ERROR,
                                        "an error occurred during parse and information command caused by:", th);
                            } finally {
                                // Unlock sits in finally so that both the early return and any
                                // exception release the lock.
                                commandOperationLock.writeLock().unlock();
                            }
                            // A helper thread gets the command text, the reply stream and a period
                            // of 1000 * 60 = 60000 ms. It is stopped and interrupted in finally,
                            // before EOM is written.
                            misaRiaInfoAboutCommandTimeTakesRunnable = new MisaRiaInfoAboutCommandTimeTakesRunnable("command:" + "'" + command + "'"
                                    + " with value:" + "'" + misaRiaInCurrentThreadCommandDetails.getValue() + "' is executing on server and takes so far:",
                                    printStream, 1000l * 60l, misaRiaLogger);
                            misaRiaInfoAboutCommandTimeTakesThread = new Thread(misaRiaInfoAboutCommandTimeTakesRunnable);
                            try {
                                misaRiaInfoAboutCommandTimeTakesThread.start();
                            } catch (Throwable e) {
                                misaRiaLogger.log(1, LogMode.ERROR,
                                        "an error occurred during starting control thread caused by:", e);
                            }
                            // From here on, each command maps to a fixed interpreter byte code.
                            if (command.equals("serverQuitForce")) {
                                misaRiaMainServerByteCommandInterpreter.doCommand((byte) 16, printStream, null);
                                return;
                            } else if (command.equals("serverQuit")) {
                                misaRiaMainServerByteCommandInterpreter.doCommand((byte) 9, printStream, null);
                                return;
                            } else if (command.equals("appRestart")) {
                                // Most app commands have two forms: with a null or empty value,
                                // only the configuration file name is passed; otherwise the value
                                // split on spaces, e.g. 'a b' into {a, b}, is passed as
                                // application names.
                                if (misaRiaInCurrentThreadCommandDetails.getValue() == null || misaRiaInCurrentThreadCommandDetails.getValue().equals("")) {
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 2, printStream,
                                            new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName()});
                                } else {
                                    String applicationNamesToRestart = misaRiaInCurrentThreadCommandDetails.getValue();
                                    String[] applicationNames = MisaRiaUtil.getTokens(applicationNamesToRestart, " ");
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 3, printStream,
                                            new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName(), applicationNames});
                                }
                            } else if (command.equals("appStart")) {
                                if (misaRiaInCurrentThreadCommandDetails.getValue() == null || misaRiaInCurrentThreadCommandDetails.getValue().equals("")) {
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 4, printStream,
                                            new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName()});
                                } else {
                                    String applicationNamesToStart = misaRiaInCurrentThreadCommandDetails.getValue();
                                    String[] applicationNames = MisaRiaUtil.getTokens(applicationNamesToStart, " ");
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 5, printStream,
                                            new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName(), applicationNames});
                                }
                            } else if (command.equals("appStop")) {
                                // The stop commands pass no configuration file name, only the
                                // application names when some are given.
                                if (misaRiaInCurrentThreadCommandDetails.getValue() == null || misaRiaInCurrentThreadCommandDetails.getValue().equals("")) {
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 7, printStream, null);
                                } else {
                                    String applicationNamesToStop = misaRiaInCurrentThreadCommandDetails.getValue();
                                    String[] applicationNames = MisaRiaUtil.getTokens(applicationNamesToStop, " ");
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 8, printStream,
                                            new Object[]{applicationNames});
                                }
                            } else if (command.equals("appStopForce")) {
                                if (misaRiaInCurrentThreadCommandDetails.getValue() == null || misaRiaInCurrentThreadCommandDetails.getValue().equals("")) {
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 18, printStream, null);
                                } else {
                                    String applicationNamesToStop = misaRiaInCurrentThreadCommandDetails.getValue();
                                    String[] applicationNames = MisaRiaUtil.getTokens(applicationNamesToStop, " ");
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 19, printStream,
                                            new Object[]{applicationNames});
                                }
                            } else if (command.equals("appRestartSafe")) {
                                if (misaRiaInCurrentThreadCommandDetails.getValue() == null || misaRiaInCurrentThreadCommandDetails.getValue().equals("")) {
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 20, printStream,
                                            new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName()});
                                } else {
                                    String applicationNamesToRestart = misaRiaInCurrentThreadCommandDetails.getValue();
                                    String[] applicationNames = MisaRiaUtil.getTokens(applicationNamesToRestart, " ");
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 21, printStream,
                                            new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName(), applicationNames});
                                }
                            } else if (command.equals("appRestore")) {
                                if (misaRiaInCurrentThreadCommandDetails.getValue() == null || misaRiaInCurrentThreadCommandDetails.getValue().equals("")) {
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 22, printStream,
                                            new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName(), 0});
                                } else {
                                    // The appRestore value is parsed into application names and an
                                    // optional trailing version. '3' gives code 22 with version 3;
                                    // 'a b 2' gives code 23 with names {a, b} and version 2; 'a'
                                    // gives code 23 with names {a} and version 0. An empty value
                                    // was already sent as code 22 with version 0.
                                    byte commandAsByte = 0;
                                    String commandValue = misaRiaInCurrentThreadCommandDetails.getValue();
                                    String[] commandTokens = MisaRiaUtil.getTokens(commandValue, " ");
                                    Integer version = null;
                                    String[] applicationNames = null;
                                    Object[] commandParam = null;
                                    boolean isOnlyVersion = false;
                                    // A lone token is first tried as a version; if it is not a
                                    // number, it falls through to the names path below.
                                    if (commandTokens.length == 1) {
                                        String potentialVersion = commandTokens[0];
                                        try {
                                            version = Integer.parseInt(potentialVersion);
                                            isOnlyVersion = true;
                                            commandAsByte = 22;
                                            commandParam = new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName(), version};
                                        } catch (NumberFormatException e) {
                                            //do nothing must be application name
                                        }
                                    }
                                    // If the last token parses as a number, it becomes the version
                                    // and is cut off the names. Otherwise every token is a name
                                    // and 0 is sent as the version.
                                    if (!isOnlyVersion) {
                                        commandAsByte = 23;
                                        int lastIndex = commandTokens.length - 1;
                                        String potentialVersion = commandTokens[lastIndex];
                                        try {
                                            version = Integer.parseInt(potentialVersion);
                                        } catch (NumberFormatException e) {
                                            //do nothing, version stays null and 0 is sent
                                        }
                                        if (version == null) {
                                            applicationNames = commandTokens;
                                            commandParam = new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName(), applicationNames, 0};
                                        } else {
                                            // copyOfRange drops only the last token, so {a, b, 2}
                                            // becomes {a, b}.
                                            applicationNames = Arrays.copyOfRange(commandTokens, 0, commandTokens.length - 1);
                                            commandParam = new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName(), applicationNames, version};
                                        }
                                    }
                                    misaRiaMainServerByteCommandInterpreter.doCommand(commandAsByte, printStream, commandParam);
                                }
                            } else if (command.equals("appStartPercentMove")) {
                                // This command needs an application name and a percent from 1 to
                                // 99; tokens after the second are ignored. 'shop 50' sends shop
                                // and 50, while 'shop 0' or 'shop x' prints an error and returns,
                                // still followed by EOM.
                                String commandValue = misaRiaInCurrentThreadCommandDetails.getValue();
                                if (commandValue == null || commandValue.equals("")) {
                                    printStream.println("params of command must be not null, command must have two parameters: [application name] [move percent in range from 1 to 99]");
                                } else {
                                    String[] commandTokens = MisaRiaUtil.getTokens(commandValue, " ");
                                    if (commandTokens == null || commandTokens.length < 2) {
                                        printStream.println("command must have two parameters: [application name] [move percent in range from 1 to 99]");
                                        return;
                                    }
                                    String potentiallyInt = commandTokens[1];
                                    Integer percentageMove = null;
                                    try {
                                        percentageMove = Integer.valueOf(potentiallyInt);
                                        if (percentageMove < 1 || percentageMove > 99) {
                                            printStream.println("last command parameters must be number in range 1<= X <=99");
                                            return;
                                        }
                                    } catch (NumberFormatException e) {
                                        printStream.println("last command parameters must be number in range 1<= X <= 99");
                                        return;
                                    }
                                    String appName = commandTokens[0];
                                    misaRiaMainServerByteCommandInterpreter.doCommand((byte) 24, printStream,
                                            new Object[]{MisaRiaSystemContainer.getInstance().getConfigurationFileName(), appName, percentageMove});
                                }
                            } else if (command.equals("appAcceptNew") || command.equals("appAcceptNewSafe") || command.equals("appStopPercentMove")) {
                                // Three single-name commands share one path and differ only in
                                // byte code (25, 32 or 33). Only the first token of the value is
                                // used.
                                byte commandAsByte = 0;
                                if (command.equals("appAcceptNew")) {
                                    commandAsByte = 25;
                                } else if (command.equals("appAcceptNewSafe")) {
                                    commandAsByte = 32;
                                } else if (command.equals("appStopPercentMove")) {
                                    commandAsByte = 33;
                                }
                                String commandValue = misaRiaInCurrentThreadCommandDetails.getValue();
                                if (commandValue == null || commandValue.equals("")) {
                                    printStream.println("params of command must be not null, command must have one parameter: [application name]");
                                } else {
                                    String[] commandTokens = MisaRiaUtil.getTokens(commandValue, " ");
                                    if (commandTokens == null || commandTokens.length < 1) {
                                        printStream.println("command must have one parameter: [application name]");
                                        return;
                                    }
                                    String appName = commandTokens[0];
                                    misaRiaMainServerByteCommandInterpreter.doCommand(commandAsByte, printStream,
                                            new Object[]{appName});
                                }
                            }
                        }
                    } else {
                        printStream.println(getCommandsArrayWithDescription());
                        printStream.flush();
                    }
                }
            }
        } catch (Throwable th) {
            // Any failure, including one from the interpreter, is wrapped with the command text
            // when it is known. Its stack trace is written to the client through the encrypted
            // stream, and the exception is rethrown for doInternalEntry to log.
            String errorMessage = null;
            if (command != null) {
                errorMessage = "an unexpected error occurred during executing server command:" + "'" + command + "'" + " caused by:";
            } else {
                errorMessage = "an unexpected error occurred during executing server command caused by:";
            }
            MisaRiaGlobalSessionCommandEntryPointException newTh = new MisaRiaGlobalSessionCommandEntryPointException(errorMessage, th);
            if (printStream != null) {
                newTh.printStackTrace(printStream);
            }
            throw newTh;
        } finally {
            // The timing helper is stopped first so that it cannot write to printStream after EOM.
            if (misaRiaInfoAboutCommandTimeTakesRunnable != null) {
                misaRiaInfoAboutCommandTimeTakesRunnable.stop();
            }
            if (misaRiaInfoAboutCommandTimeTakesThread != null) {
                try {
                    misaRiaInfoAboutCommandTimeTakesThread.interrupt();
                } catch (Throwable e) {
                    //do nothing
                }
            }
            // Removes this request's record so the next state-changing command can run. If the
            // control thread already removed it for age, the remove has no effect.
            if (misaRiaInCurrentThreadCurrentCommandStructure != null) {
                try {
                    commandOperationLock.writeLock().lock();
                    this.serverCurrentExecutingCommandSet.remove(misaRiaInCurrentThreadCurrentCommandStructure);
                } catch (Throwable th) {
                    misaRiaLogger.log(1, LogMode.ERROR,
                            "an error occurred during remove current command from set caused by:", th);
                } finally {
                    commandOperationLock.writeLock().unlock();
                }
            }
            // EOM goes out on every path that created printStream except authenticate, including
            // errors and early returns.
            if (invokeFinally) {
                try {
                    if (printStream != null) {
                        printStream.println(EOM);
                        printStream.flush();
                    } else {
                        misaRiaLogger.log(1, LogMode.ERROR, "can not send end of message caused by print stream is null");
                    }
                } catch (Throwable e) {
                    misaRiaLogger.log(1, LogMode.ERROR,
                            "an error occurred during send end of message caused by:", e);
                }
            }
        }
    }

    /**
     * set session time out <br>
     *
     * @param sessionTimeoutInMilliseconds  session timeout in milliseconds
     */
    public void setSessionTimeoutInMilliseconds(long sessionTimeoutInMilliseconds) {
        // Changes the expiry threshold for both sessions and command records. The control thread's
        // wait, a quarter of this value, is fixed when its run() starts, so a later change does
        // not alter the interval between sweeps.
        this.sessionTimeoutInMilliseconds = sessionTimeoutInMilliseconds;
    }

    /**
     * Errors reach the client as stack traces written by executeServerCommand, regardless of this
     * mode.
     */
    @Override
    public void setSilentErrorMessageMode(boolean isSilentErrorMessageMode) {
        // do nothing in this case
    }

    @Override
    public void setSilentStackTraceMode(boolean isSilentStackTraceMode) {
        // do nothing in this case
    }

    /**
     * Commands are run by the singleton byte interpreter, so no processor or process manager is
     * kept.
     */
    @Override
    public void setMisaRiaServiceProcessor(MisaRiaServiceProcessor misaRiaServiceProcessor) {
        // do nothing in this case
    }

    @Override
    public void setMisaRiaMicroserviceProcessManager(MisaRiaMicroserviceProcessManager misaRiaProcessManager) {
        // do nothing in this case
    }

    /**
     * convert string array commands to command description <br>
     */
    protected String getCommandsArrayWithDescription() {
        // Pairs each entry of CONSOLE_COMMANDS with the description at the same index, so the
        // description array must be at least as long. Two commands a and b give '[a]', a line
        // break, 'command description:' plus a's text, a blank line, then the same for b. An empty
        // array gives an empty string.
        StringBuilder buffer = new StringBuilder();
        String[] commands = MisaRiaConstants.CONSOLE_COMMANDS;
        String[] commandsDescription = MisaRiaConstants.CONSOLE_COMMANDS_DESCRIPTION;
        int size = commands.length;
        for (int i = 0; i < size; i++) {
            buffer.append("[" + commands[i] + "]\r\n" + "command description:" + commandsDescription[i]);
            if (i + 1 < size) {
                buffer.append("\r\n\r\n");
            }
        }
        return buffer.toString();
    }

    /**
     * Exact, case-sensitive match against CONSOLE_COMMANDS: 'Show' is rejected if only 'show' is
     * listed.
     */
    protected boolean isCorrectCommand(String command) {
        String[] commands = MisaRiaConstants.CONSOLE_COMMANDS;
        for (String _command : commands) {
            if (command.equals(_command)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each round of this sweep drops idle sessions, then drops running-command records older than
     * the timeout, then waits a quarter of the timeout.
     */
    class SessionTaskControl implements Runnable {

        @Override
        public void run() {
            // With the default 600000 ms the wait is 150000 ms. A session idle since time 0 is
            // therefore removed at a sweep between 10 and about 12.5 minutes later.
            long waitTime = sessionTimeoutInMilliseconds / 4l;
            // The wrapper is created and registered with the thread activity manager from this
            // thread; stop() unregisters it.
            misaRiaThreadWrapper = new MisaRiaThreadWrapper(this, waitTime, new MisaRiaThreadActivityLogger() {

                @Override
                public void logError(String message, Throwable th) {
                    misaRiaLogger.log(10, LogMode.ERROR, message, th);
                }
            });
            misaRiaThreadActivityManager.registerThread(misaRiaThreadWrapper);

            Set<String> set;
            Object[] sessionKeys;
            String sessionKey;
            // Each step has its own catch, so an error in one sweep neither skips the other nor
            // ends the loop. Only clearing runControlThread ends it.
            while (runControlThread) {
                try {
                    try {
                        set = sessionUserMap.keySet();
                        // Keys are copied to an array so request threads can add or remove
                        // sessions while the sweep runs. get may then return null for a key
                        // removed in the meantime, and that key is skipped.
                        sessionKeys = set.toArray(new String[0]);
                        MisaRiaRemoteUserProperty misaRiaRemoteUserProperty = null;
                        for (Object sessionKeyObj : sessionKeys) {
                            sessionKey = (String) sessionKeyObj;
                            misaRiaRemoteUserProperty = sessionUserMap.get(sessionKey);
                            if (misaRiaRemoteUserProperty != null) {
                                long currentTime = System.currentTimeMillis();
                                long lastUserActivityTime = misaRiaRemoteUserProperty.getLastActiveDate().getTime();
                                // The comparison is >=, so a session is removed once its idle time
                                // reaches the timeout exactly.
                                if (currentTime - lastUserActivityTime >= sessionTimeoutInMilliseconds) {
                                    sessionUserMap.remove(sessionKey);
                                    misaRiaLogger.log(102, LogMode.INFO,
                                            "user:" + misaRiaRemoteUserProperty + " was removed caused by timeout");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        misaRiaLogger.log(103, LogMode.ERROR,
                                "an error occurred during control session user map caused by:", e);
                    }

                    try {
                        MisaRiaCommandStructure[] misaRiaCommandStructureAsArray;
                        try {
                            // The set is copied under the read lock and checked outside it. Each
                            // removal takes the write lock only briefly, so request threads are
                            // not blocked for the whole sweep.
                            commandOperationLock.readLock().lock();
                            misaRiaCommandStructureAsArray = serverCurrentExecutingCommandSet.toArray(new MisaRiaCommandStructure[0]);
                        } finally {
                            commandOperationLock.readLock().unlock();
                        }
                        if (misaRiaCommandStructureAsArray != null) {
                            for (MisaRiaCommandStructure misaRiaCommandStructure : misaRiaCommandStructureAsArray) {
                                long currentTime = System.currentTimeMillis();
                                long lastUserActivityTime = misaRiaCommandStructure.getStartCommandExecuteDate().getTime();
                                // Age is measured from the command's start date, not from session
                                // activity. A long-running command is therefore dropped from the
                                // set even though it may still be running, and a new command may
                                // then start.
                                if (currentTime - lastUserActivityTime >= sessionTimeoutInMilliseconds) {
                                    try {
                                        commandOperationLock.writeLock().lock();
                                        serverCurrentExecutingCommandSet.remove(misaRiaCommandStructure);
                                    } finally {
                                        commandOperationLock.writeLock().unlock();
                                    }
                                    misaRiaLogger.log(103, LogMode.INFO,
                                            "command:" + misaRiaCommandStructure + " was removed caused by timeout");
                                }
                            }
                        }
                    } catch (Throwable th) {
                        misaRiaLogger.log(104, LogMode.ERROR,
                                "an error occurred during control command map caused by:", th);
                    }
                    try {
                        // Waits between rounds. lastControlThreadActivityInMillis is updated even
                        // if the wait throws, and the outer catch logs that error and continues
                        // the loop.
                        misaRiaThreadWrapper.waitThread();
                    } finally {
                        lastControlThreadActivityInMillis = System.currentTimeMillis();
                    }
                } catch (Throwable th) {
                    misaRiaLogger.log(106, LogMode.ERROR,
                            "an error occurred during executing control thread caused by:", th);
                }
            }
        }
    }
}
