/*
 * Starts one main server for the class after pointing its OS process keeper and JVM memory errors
 * keeper, both checking every 2 s, at four folders under the copied home. It sets the example's
 * memory raise to 50% and one probe. The three ordered tests build on each other. Test 1 kills the
 * example and waits for a new process. Test 2 drops a memory error file and expects a restart with
 * a raised Xmx and an archived file. Test 3, with the single probe already used, expects the file
 * to be deleted and the process left running. Example processes are found among the server's child
 * processes by their /proc command line, and the example is judged alive when its add call
 * answers.
 */
package com.misaria.starter.main;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.example.client.MisaRiaExampleClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The process manager's keepers in a real main server, as main.yml's OS_PROCESSES_KEEPER and
 * JVM_MEMORY_ERRORS_KEEPER set them (every 2 s here, with the keepers' folders of the copied
 * home): the example microservice killed outside the platform is started again; a memory error
 * file in its memory errors folder restarts it with its Xmx raised by its percentageIncrease
 * (50 here, from -Xmx128m) and archives the file; once maxProbeCount (1 here) raises were made,
 * a further file is only deleted.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MisaRiaProcessKeepersIT {

    private static final String EXAMPLE = "example";
    /**
     * 128 MiB in bytes: 128 × 1024 × 1024 = 134217728.
     */
    private static final long XMX_IN_BYTES = 128L * 1024 * 1024;
    /**
     * 50% of 134217728 is 67108864, so the raised value is 201326592. The new command line is
     * expected to give it in bytes, as -Xmx201326592.
     */
    private static final long RAISED_XMX_IN_BYTES = XMX_IN_BYTES + XMX_IN_BYTES * 50 / 100;

    @TempDir
    static Path temp;

    /**
     * Shared by all ordered tests. The process state each test leaves behind is the next test's
     * starting point.
     */
    private static MisaRiaMainServerProcess server;
    private static MisaRiaExampleClient client;
    private static Path memoryErrors;
    private static Path memoryErrorsArchive;
    private static Path processStartLogs;
    private static Path memoryRestartLogs;

    @BeforeAll
    static void startMainServer() throws Exception {
        // These paths lie under temp/home, the copied home the server is started from, and are
        // created in the home callback.
        memoryErrors = temp.resolve("home/keepers/memory_errors");
        memoryErrorsArchive = temp.resolve("home/keepers/memory_errors_archive");
        processStartLogs = temp.resolve("home/keepers/process_start_logs");
        memoryRestartLogs = temp.resolve("home/keepers/memory_restart_logs");
        server = MisaRiaMainServerProcess.start(temp, List.of(), home -> {
            for (Path directory : List.of(memoryErrors, memoryErrorsArchive, processStartLogs, memoryRestartLogs)) {
                Files.createDirectories(directory);
            }
            Path mainYml = home.resolve("start/configuration/main.yml");
            editYaml(mainYml, configuration -> {
                Map<String, Object> processManager = section(configuration, "PROCESS_MANAGER");
                Map<String, Object> osKeeper = section(processManager, "OS_PROCESSES_KEEPER");
                osKeeper.put("isCheckOSProcessAlive", true);
                osKeeper.put("howOftenCheckingProcessInMillis", 2000);
                osKeeper.put("logPath", processStartLogs.toString());
                Map<String, Object> memoryKeeper = section(processManager, "JVM_MEMORY_ERRORS_KEEPER");
                memoryKeeper.put("isCheckMemoryErrors", true);
                memoryKeeper.put("howOftenCheckingProcessInMillis", 2000);
                memoryKeeper.put("logPath", memoryErrors.toString());
                memoryKeeper.put("archiveLogPath", memoryErrorsArchive.toString());
                memoryKeeper.put("restartLogPath", memoryRestartLogs.toString());
            });
            editYaml(home.resolve("application/example/native_configuration.yml"), configuration -> {
                Map<String, Object> properties = section(configuration, "PROPERTIES");
                // Checks the starting point that RAISED_XMX_IN_BYTES is computed from.
                assertTrue(((String) properties.get("primaryJvmOptions")).startsWith("-Xms32m -Xmx128m "), properties.toString());
                properties.put("percentageIncrease", 50);
                properties.put("maxProbeCount", 1);
            });
        }, EXAMPLE);
        // Calls the example through the main server's jlrmcPort. It is stopped before the server
        // in stopMainServer.
        client = new MisaRiaExampleClient("127.0.0.1", server.jlrmcPort);
        server.await("example answers", MisaRiaProcessKeepersIT::addWorks);
    }

    @AfterAll
    static void stopMainServer() throws Exception {
        // The finally block closes the server even when stopping the client throws.
        try {
            if (client != null) {
                client.stop();
            }
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }

    @Test
    @Order(1)
    void osProcessKeeperStartsTheKilledMicroserviceAgain() throws Exception {
        // orElseThrow fails the test if no example process runs, or if more than one does.
        ProcessHandle killed = exampleProcess().orElseThrow();
        assertTrue(killed.destroyForcibly());
        // Waits until the killed process is gone, so the search below cannot return the dying one.
        server.await("the killed example process is gone", () -> !killed.isAlive());

        server.await("example runs in a new process", () -> exampleProcess().isPresent());
        long restarted = exampleProcess().orElseThrow().pid();
        assertTrue(restarted != killed.pid());
        server.await("example answers again", MisaRiaProcessKeepersIT::addWorks);
        // The pid is compared as text, as information returns it.
        server.await("the information shows the new process running", () -> String.valueOf(restarted).equals(information("/MICROSERVICES/RUNTIME/pid/example"))
                && "RUNNING".equals(information("/MICROSERVICES/RUNTIME/state/example/currentProcessState")));
        assertTrue(information("/MAIN_SERVER/RUNTIME/eventLog").contains("START_MICROSERVICES_STOPPED_OUTSIDE_MISARIA_AFTER"),
                information("/MAIN_SERVER/RUNTIME/eventLog"));
        // the keeper's start log is written where OS_PROCESSES_KEEPER.logPath points
        server.await("the start log tells the start summary", () -> logsContain(processStartLogs, "start summary:"));
    }

    @Test
    @Order(2)
    void memoryErrorFileRestartsTheMicroserviceWithItsXmxRaised() throws Exception {
        ProcessHandle before = exampleProcess().orElseThrow();
        // Confirms the starting Xmx, so the raised value below shows a real change.
        assertTrue(commandLine(before).contains("-Xmx128m"), commandLine(before));
        Path errorFile = writeMemoryErrorFile("out_of_memory_error_1.error");

        // While the old and new processes overlap, exampleProcess would be empty because it wants
        // exactly one, so any process with another pid is searched for instead.
        server.await("example runs in a new process", () -> exampleProcesses().stream().anyMatch(p -> p.pid() != before.pid()));
        ProcessHandle after = exampleProcesses().stream().filter(p -> p.pid() != before.pid()).findFirst().orElseThrow();
        String commandLine = commandLine(after);
        // The spaces on both sides stop a longer number from matching. The trailing space is there
        // even when the option is last, because the final NUL in cmdline becomes a space.
        assertTrue(commandLine.contains(" -Xmx" + RAISED_XMX_IN_BYTES + " "), commandLine);
        assertFalse(commandLine.contains("-Xmx128m"), commandLine);
        server.await("the old example process is stopped", () -> !before.isAlive());
        server.await("example answers again", MisaRiaProcessKeepersIT::addWorks);

        // the file is archived from the folder of JVM_MEMORY_ERRORS_KEEPER.logPath to its archiveLogPath
        assertFalse(Files.exists(errorFile), errorFile + " is still there");
        // Archived under a folder named after the microservice, keeping its file name.
        assertTrue(Files.exists(memoryErrorsArchive.resolve(EXAMPLE).resolve(errorFile.getFileName())), "not archived: " + errorFile);
        // the keeper's restart log is written where JVM_MEMORY_ERRORS_KEEPER.restartLogPath points
        server.await("the restart log tells the restart summary", () -> logsContain(memoryRestartLogs, "restart summary:"));
        server.await("the event log tells the restart", () -> information("/MAIN_SERVER/RUNTIME/eventLog").contains("MEMORY_ERROR_WITH_RESTART_AFTER"));
    }

    @Test
    @Order(3)
    void memoryErrorFileAfterMaxProbeCountIsDeletedWithoutARestart() throws Exception {
        // Depends on test 2 having used the only probe that maxProbeCount allows.
        server.await("example answers", MisaRiaProcessKeepersIT::addWorks);
        ProcessHandle before = exampleProcess().orElseThrow();
        Path errorFile = writeMemoryErrorFile("out_of_memory_error_2.error");

        server.await("the memory error file is deleted", () -> !Files.exists(errorFile));
        server.await("the event log tells no restart", () -> information("/MAIN_SERVER/RUNTIME/eventLog").contains("MEMORY_ERROR_WITHOUT_RESTART"));
        // Deleted, not archived, unlike in test 2.
        assertFalse(Files.exists(memoryErrorsArchive.resolve(EXAMPLE).resolve(errorFile.getFileName())), "archived: " + errorFile);
        assertTrue(before.isAlive());
        assertEquals(before.pid(), exampleProcess().orElseThrow().pid());
        // The process still runs with the Xmx raised in test 2.
        assertTrue(commandLine(before).contains(" -Xmx" + RAISED_XMX_IN_BYTES + " "), commandLine(before));
        assertTrue(addWorks());
    }

    /**
     * Written as the microservice writes one (MisaRiaFileUtil.saveMicroserviceMemoryErrorContentToProperFile)
     * into its memory errors folder, the one the main server sends it: &lt;logPath&gt;/&lt;name&gt;.
     */
    private static Path writeMemoryErrorFile(String fileName) throws Exception {
        // This folder is made by the main server, so a missing folder fails here with a clear
        // message.
        Path directory = memoryErrors.resolve(EXAMPLE);
        assertTrue(Files.isDirectory(directory), "the main server did not make " + directory);
        Path file = directory.resolve(fileName);
        // written beside and moved in, so the keeper never sees a half-written file
        Path written = Files.writeString(temp.resolve(fileName), "OUT_OF_MEMORY_ERROR in microservice:example\njava.lang.OutOfMemoryError: Java heap space\n");
        Files.move(written, file);
        return file;
    }

    /**
     * The example microservice's process when exactly one runs.
     */
    private static Optional<ProcessHandle> exampleProcess() {
        List<ProcessHandle> processes = exampleProcesses();
        // Empty when no example process runs, and also when several do.
        return processes.size() == 1 ? Optional.of(processes.get(0)) : Optional.empty();
    }

    private static List<ProcessHandle> exampleProcesses() {
        // Only direct children of the server count. The space after the name keeps a microservice
        // whose name begins with "example" from matching.
        return server.handle().children().filter(ProcessHandle::isAlive)
                .filter(p -> commandLine(p).contains("MisaRiaMicroserviceInitializer init " + EXAMPLE + " ")).toList();
    }

    private static String commandLine(ProcessHandle process) {
        try {
            // Reads /proc/<pid>/cmdline, which is Linux-only. Its NUL-separated arguments become
            // space-separated. A process that is gone, or any read error, yields "", which matches
            // no filter.
            byte[] cmdline = Files.readAllBytes(Path.of("/proc", String.valueOf(process.pid()), "cmdline"));
            return new String(cmdline, StandardCharsets.UTF_8).replace('\0', ' ');
        } catch (Exception e) {
            return "";
        }
    }

    private static boolean logsContain(Path directory, String text) {
        // listFiles returns null when the folder does not exist yet, which counts as not found.
        File[] logs = directory.toFile().listFiles();
        if (logs != null) {
            for (File log : logs) {
                try {
                    if (Files.readString(log.toPath()).contains(text)) {
                        return true;
                    }
                } catch (Exception e) {
                    // read again on the next try
                }
            }
        }
        return false;
    }

    private static boolean addWorks() {
        try {
            // A RuntimeException while the example is down or restarting counts as false, so an
            // await keeps polling.
            return client.getExampleService().add(2, 3) == 5;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String information(String pointer) {
        try {
            JsonNode node = new ObjectMapper().readTree(new URI("http://127.0.0.1:" + server.informationHttpPort + "/").toURL()).at(pointer);
            return node.isValueNode() ? node.asText() : node.toString();
        } catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Exists so an edit can throw checked exceptions, which a plain Consumer cannot.
     */
    interface YamlEdit {
        void edit(Map<String, Object> configuration) throws Exception;
    }

    /**
     * Loads the whole file, edits the map in place and writes it back. The reader is closed before
     * the writer opens the same file, because newBufferedWriter truncates it. The dump does not
     * keep the file's original layout or comments.
     */
    static void editYaml(Path file, YamlEdit edit) throws Exception {
        Map<String, Object> configuration;
        try (Reader reader = Files.newBufferedReader(file)) {
            configuration = new Yaml().load(reader);
        }
        edit.edit(configuration);
        try (Writer writer = Files.newBufferedWriter(file)) {
            new Yaml().dump(configuration, writer);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> section(Map<String, Object> map, String key) {
        return (Map<String, Object>) map.get(key);
    }
}
