/*
 * Each test writes a YAML file into a microservice directory under the server home. It then reads
 * the file with the configuration utility, adds the main server's part and produces the JVM
 * configuration, as the process manager does. Every directory these steps touch is recorded and
 * deleted after each test. The print stream output is captured so manual port overrides can be
 * checked.
 */
package com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.impl;

import com.misaria.common.configuration.microservice.MisaRiaMicroserviceConfiguration;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.logger.impl.empty.MisaRiaEmptyLoggerImpl;
import com.misaria.impl.manager.microserviceprocess.impl.balancing.configuration.interfaces.exception.MisaRiaMicroserviceToJVMConfigurationProducerException;
import com.misaria.impl.util.configuration.exception.MisaRiaConfigurationUtilException;
import com.misaria.impl.util.configuration.microservice.MisaRiaMicroserviceConfigurationUtil;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.interfaces.manager.microserviceprocess.microservice.information.type.MisaRiaMicroserviceType;
import com.misaria.interfaces.manager.microserviceprocess.microservice.jvm.MisaRiaJVMProcessConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A microservice's configuration file in the server home (the tests run in target/test-home/start)
 * read as the process manager reads it, and turned into the configuration of its JVM process.
 */
class MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImplTest {

    /**
     * Eight distinct values, so the test can tell which port landed in which slot.
     */
    private static final Integer[] PORTS = {20001, 20002, 20003, 20004, 20005, 20006, 20007, 20008};

    /**
     * Filled by writeConfiguration and produce, and emptied from disk after each test.
     */
    private final List<File> created = new ArrayList<>();
    /**
     * Receives everything the producer prints, for the servlet port message check.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeAll
    static void fillSystemContainer() {
        // Set once before any test so that code taking its logger from the system container finds
        // one.
        MisaRiaSystemContainer.getInstance().setMisaRiaLogger(MisaRiaEmptyLoggerImpl.getInstance());
    }

    @AfterEach
    void deleteCreatedDirectories() throws IOException {
        for (File file : created) {
            if (file.exists()) {
                try (Stream<Path> paths = Files.walk(file.toPath())) {
                    // Reverse path order deletes children before their parent, so each directory
                    // is empty when it is removed.
                    paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
    }

    @Test
    void aNativeConfigurationIsMappedOntoTheJvmProcess() throws Exception {
        // Sets nearly every key, so each value checked below can only come from the file.
        MisaRiaJVMProcessConfiguration jvm = produce("yml-native", "native_configuration.yml", String.join("\n",
                "PROPERTIES:",
                "  primaryJvmOptions: '-Xms32m -Xmx128m -Dapp=first'",
                "  secondaryJvmOptions: '-Xms32m -Xmx256m'",
                "  isStartOnMainServerInitialize: false",
                "  priorityStartOnMainServerInitialize: 4",
                "  startLogMode: DEBUG",
                "  isHeapDump: true",
                "  maxProbeCount: 5",
                "  percentageIncrease: 35",
                "  waitForProcessInitResponseTimeInMillis: 1100",
                "  waitForProcessStartResponseTimeInMillis: 1200",
                "  waitForProcessDestroyResponseTimeInMillis: 1300",
                "  connectionSocketTimeoutInMillis: 1400",
                "  readTimeoutInMillis: 1500",
                "  isJmxEnabled: true",
                "  jmxOptions: '-Dcom.sun.management.jmxremote.authenticate=false'",
                "  isTcpNoDelay: true",
                "  soLinger: 7",
                ""));

        assertEquals(MisaRiaMicroserviceType.NATIVE, jvm.getMisaRiaProcessType());
        assertArrayEquals(PORTS, jvm.getPorts());
        // The full port order: service, queue, transmission, JMX, each as a primary then a
        // secondary port.
        assertEquals(List.of(20001, 20002, 20003, 20004, 20005, 20006, 20007, 20008), List.of(
                jvm.getPrimaryPort(), jvm.getSecondaryPort(), jvm.getPrimaryQueuePort(), jvm.getSecondaryQueuePort(),
                jvm.getPrimaryTransmissionPort(), jvm.getSecondaryTransmissionPort(), jvm.getPrimaryJmxPort(), jvm.getSecondaryJmxPort()));
        assertEquals("-Xms32m -Xmx128m -Dapp=first", jvm.getPrimaryJvmOptions());
        assertEquals("-Xms32m -Xmx256m", jvm.getSecondaryJvmOptions());
        assertFalse(jvm.isStartOnMainServerInitialize());
        assertEquals(4, jvm.getPriorityStartOnMainServerInitialize());
        assertEquals("DEBUG", jvm.getStartLogMode());
        assertTrue(jvm.isHeapDump());
        // The dump directory is the errors directory that the added main server part creates for
        // this microservice.
        assertEquals(new File(home(), "logs/memory_manager/errors/yml-native").getCanonicalPath(), jvm.getHeapDumpPath());
        assertEquals(5, jvm.getMisaRiaMemoryOverFlowBehaviourSettings().getMaxProbeCount());
        assertEquals(35, jvm.getMisaRiaMemoryOverFlowBehaviourSettings().getPercentageIncrease());
        assertEquals(List.of(1100L, 1200L, 1300L), List.of(jvm.getWaitForProcessInitResponseTimeInMillis(),
                jvm.getWaitForProcessStartResponseTimeInMillis(), jvm.getWaitForProcessDestroyResponseTimeInMillis()));
        assertEquals(1400, jvm.getConnectionSocketTimeoutInMillis());
        assertEquals(1500, jvm.getReadTimeoutInMillis());
        assertTrue(jvm.getJmxEnabled());
        assertEquals("-Dcom.sun.management.jmxremote.authenticate=false", jvm.getJmxOptions());
        assertTrue(jvm.isTcpNoDelay());
        assertEquals(7, jvm.getSoLinger());
        // Not a servlet, so the temp class path is the microservice's running directory.
        assertEquals(new File(home(), "start/temp/microservices/yml-native/running").getCanonicalPath(), jvm.getTempRunningClassPath());
    }

    @Test
    void aConfigurationWithOnlyTheRequiredKeyGetsTheDefaults() throws Exception {
        // Only the required key is set; the assertions below show the defaults read in.
        MisaRiaJVMProcessConfiguration jvm = produce("yml-minimal", "native_configuration.yml",
                "PROPERTIES:\n  primaryJvmOptions: '-Xmx64m'\n");

        // The secondary options copy the primary ones.
        assertEquals("-Xmx64m", jvm.getSecondaryJvmOptions());
        assertTrue(jvm.isStartOnMainServerInitialize());
        assertEquals("INFO", jvm.getStartLogMode());
        assertFalse(jvm.isHeapDump());
        assertNull(jvm.getHeapDumpPath());
        assertEquals(3, jvm.getMisaRiaMemoryOverFlowBehaviourSettings().getMaxProbeCount());
        assertEquals(20, jvm.getMisaRiaMemoryOverFlowBehaviourSettings().getPercentageIncrease());
        assertEquals(List.of(90000L, 65000L, 30000L), List.of(jvm.getWaitForProcessInitResponseTimeInMillis(),
                jvm.getWaitForProcessStartResponseTimeInMillis(), jvm.getWaitForProcessDestroyResponseTimeInMillis()));
        assertEquals(1000, jvm.getConnectionSocketTimeoutInMillis());
        assertEquals(30000, jvm.getReadTimeoutInMillis());
        assertFalse(jvm.getJmxEnabled());
    }

    @Test
    void aServletMicroserviceTakesItsHttpPortAndTempPathFromItsServerSection() throws Exception {
        // Only httpPrimaryPort is set, so only the first port changes. The secondary and queue
        // ports keep 20002 and 20003.
        MisaRiaJVMProcessConfiguration jvm = produce("yml-servlet", "servlet_configuration.yml",
                "PROPERTIES:\n  primaryJvmOptions: '-Xmx64m'\nSERVLET_SERVER:\n  httpPrimaryPort: 18080\n  tempPath: /tmp/yml-servlet\n");

        assertEquals(MisaRiaMicroserviceType.SERVLET, jvm.getMisaRiaProcessType());
        assertEquals(18080, jvm.getPrimaryPort());
        assertEquals(20002, jvm.getSecondaryPort());
        assertEquals(20003, jvm.getPrimaryQueuePort());
        assertEquals("/tmp/yml-servlet", jvm.getTempRunningClassPath());
        // The override is also announced on the print stream.
        assertTrue(printed.toString(StandardCharsets.UTF_8).contains("http primary port for microservice:yml-servlet is manually set for value:18080"));
    }

    @Test
    void aMissingOrWrongKeyIsReportedWhenTheFileIsRead() throws Exception {
        // Each pair is a file body and the exact message expected. A missing required key, a
        // missing PROPERTIES section and a non-integer value all fail while the file is read,
        // before any producer runs.
        String[][] files = {
                {"PROPERTIES:\n  isHeapDump: true\n", "key PROPERTIES.primaryJvmOptions is required"},
                {"SERVLET_SERVER:\n  httpPrimaryPort: 1\n", "section PROPERTIES is required"},
                {"PROPERTIES:\n  primaryJvmOptions: '-Xmx64m'\n  maxProbeCount: three\n", "key maxProbeCount must be an integer but is:three"}};
        for (String[] file : files) {
            // The same microservice file is overwritten on each pass.
            writeConfiguration("yml-wrong", "native_configuration.yml", file[0]);

            MisaRiaConfigurationUtilException e = assertThrows(MisaRiaConfigurationUtilException.class,
                    () -> MisaRiaMicroserviceConfigurationUtil.generateMisaRiaMicroserviceConfiguration("yml-wrong"));
            assertEquals(file[1], e.getMessage());
        }
    }

    @Test
    void theProducerRefusesTooFewPortsAndAHeapDumpWithoutItsDirectory() throws Exception {
        // The main server part is never added, so isHeapDump has no memory errors path to use.
        writeConfiguration("yml-refused", "native_configuration.yml", "PROPERTIES:\n  primaryJvmOptions: '-Xmx64m'\n  isHeapDump: true\n");
        MisaRiaMicroserviceConfiguration configuration = MisaRiaMicroserviceConfigurationUtil.generateMisaRiaMicroserviceConfiguration("yml-refused");
        MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl producer =
                new MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl("yml-refused", configuration, MisaRiaEmptyLoggerImpl.getInstance());
        PrintStream printStream = new PrintStream(printed, true, StandardCharsets.UTF_8);

        assertEquals(8, producer.getPortsAmount());
        // Seven ports and a null eighth are both refused. Valid ports then get past the port check
        // and fail at the heap dump check.
        assertThrows(MisaRiaMicroserviceToJVMConfigurationProducerException.class,
                () -> producer.produceMisaRiaJVMProcessConfiguration(new Integer[]{1, 2, 3, 4, 5, 6, 7}, printStream));
        assertThrows(MisaRiaMicroserviceToJVMConfigurationProducerException.class,
                () -> producer.produceMisaRiaJVMProcessConfiguration(new Integer[]{1, 2, 3, 4, 5, 6, 7, null}, printStream));
        MisaRiaMicroserviceToJVMConfigurationProducerException e = assertThrows(MisaRiaMicroserviceToJVMConfigurationProducerException.class,
                () -> producer.produceMisaRiaJVMProcessConfiguration(PORTS, printStream));
        assertTrue(e.getMessage().contains("isHeapDump set but no memory errors path"), e.getMessage());
    }

    /**
     * The steps the process manager takes for each microservice directory: read the file, add the
     * main server's part (memory error directories), produce the JVM process configuration.
     */
    private MisaRiaJVMProcessConfiguration produce(String name, String fileName, String yaml) throws Exception {
        // The file is read, the main server part is added, and then the configuration is produced,
        // in the order the process manager follows.
        writeConfiguration(name, fileName, yaml);
        MisaRiaMicroserviceConfiguration configuration = MisaRiaMicroserviceConfigurationUtil.generateMisaRiaMicroserviceConfiguration(name);
        // Adds the memory error directories and creates them on disk, so they are recorded below
        // for deletion.
        MisaRiaMicroserviceConfigurationUtil.addAdditionalInformationFromAndOnMainServerToMisaRiaMicroserviceConfigurationAndCreateNeededDirectories(configuration);
        created.add(new File(home(), "logs/memory_manager/errors/" + name));
        created.add(new File(home(), "logs/memory_manager/archive/" + name));
        created.add(new File(home(), "start/temp/microservices/" + name));
        return new MisaRiaBasedOnYMLMicroserviceToJVMProcessConfigurationProducerImpl(name, configuration, MisaRiaEmptyLoggerImpl.getInstance())
                .produceMisaRiaJVMProcessConfiguration(PORTS.clone(), new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    private void writeConfiguration(String name, String fileName, String yaml) throws Exception {
        // Creates the microservice directory under the home if it is missing, and records it for
        // deletion.
        File directory = MisaRiaFileUtil.getMicroserviceDirectoryAndCreateItIfDoesNotExists(name);
        created.add(directory);
        Files.writeString(new File(directory, fileName).toPath(), yaml);
    }

    private static File home() throws IOException {
        // The tests run in target/test-home/start, so the home is the parent of the working
        // directory.
        return new File(".").getCanonicalFile().getParentFile();
    }
}
