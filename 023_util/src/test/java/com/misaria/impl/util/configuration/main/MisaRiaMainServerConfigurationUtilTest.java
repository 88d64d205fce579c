/*
 * Tests that reading a main server YAML file from the configuration directory under the working
 * directory returns the parsed configuration and installs that same object in the singleton main
 * server container. The test writes the files itself. It loads a second file to show that a later
 * load replaces the container's configuration. It then loads a file missing a required key to show
 * that the load fails and the container keeps the configuration it had.
 */
package com.misaria.impl.util.configuration.main;

import com.misaria.common.configuration.main.MisaRiaMainServerConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.impl.util.configuration.exception.MisaRiaConfigurationUtilException;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * main.yml read from the working directory (target/test-home/start) into the main server container.
 */
class MisaRiaMainServerConfigurationUtilTest {

    /**
     * Joined with newlines plus a trailing empty string, so every line, the last included, ends in
     * a newline; the edits below rely on this, since removing the location text together with its
     * newline deletes that whole line.
     */
    private static final String MAIN_YML = String.join("\n",
            "ZONE:",
            "  name: default",
            "MAIN_SERVER:",
            "  name: NODE_1",
            "  location: zone1",
            "NODE_PEERS:",
            "  NODE_2:",
            "    ip: '127.0.0.1'",
            "    jlrmcPort: 9090",
            "    queuePort: 9095",
            "    transmissionPort: 9096",
            "    informationPort: 9097",
            "PROCESS_MANAGER:",
            "  isCheckAvailableOSMemoryOnMicroservicesStart: false",
            "  microservicesPortOffset: 20000",
            "  OS_PROCESSES_KEEPER:",
            "    isCheckOSProcessAlive: true",
            "    howOftenCheckingProcessInMillis: 5000",
            "  JVM_MEMORY_ERRORS_KEEPER:",
            "    isCheckMemoryErrors: true",
            "    howOftenCheckingProcessInMillis: 5000",
            "INITIALIZING_LOGGER:",
            "  fileName: main_server_initialization",
            "  fileExtension: log",
            "  fileSizeInMB: 20",
            "  maxFiles: 10",
            "MONITORING_MANAGER:",
            "  howOftenRefreshAllEnvironmentStateInMillis: 5000",
            "  isJMXEnable: false",
            "ENTRY_POINTS_SECURE_INFO:",
            "  isServerNameEnable: false",
            "PROPERTIES:",
            "  maxRequestSizeInBytes: 50000000",
            "  maxResponseSizeInBytesDuringMicroserviceStart: 10000000",
            "  binaryProtocolBufferSizeInBytes: 8192",
            "MICROSERVICES_LOAD_BALANCER_SETTINGS:",
            "  singleRequestRepeatsAmount: 3",
            "  howOftenCheckingMicroservicesInMillis: 5000",
            "  externalHealthCheckPeriod: 5000",
            "  externalNodePeersStartCheckDelayInMillis: 10000",
            "");

    @Test
    void mainYmlIsLoadedIntoTheContainerAndARequiredKeyIsChecked() throws Exception {
        // Created relative to the working directory; the util is given only the file name, so the
        // file has to sit here.
        Path configuration = Files.createDirectories(Path.of("configuration"));
        Files.writeString(configuration.resolve("main.yml"), MAIN_YML);

        MisaRiaMainServerConfiguration read = MisaRiaMainServerConfigurationUtil
                .generateAndSetToMainServerContainerMainServerConfigurationBasedOnConfigurationFile("main.yml");

        assertSame(read, MisaRiaMainServerContainer.getInstance().getMisaRiaMainServerConfiguration());
        assertEquals("NODE_1", read.getMainServerName());
        assertEquals(8192, read.getMisaRiaMainServerPropertiesConfiguration().getBinaryProtocolBufferSizeInBytes());
        // NODE_PEERS entries become the zone's servers; with a single peer, NODE_2 is at index 0
        // and its transmissionPort is 9096.
        assertEquals(9096, read.getMisaRiaMainServersInZone()[0].getTransmissionPort());

        // The replacement matches only the MAIN_SERVER name line, because the ZONE entry reads
        // name: default and stays as it is.
        Files.writeString(configuration.resolve("other.yml"), MAIN_YML.replace("  name: NODE_1", "  name: NODE_3"));
        assertEquals("NODE_3", MisaRiaMainServerConfigurationUtil
                .generateAndSetToMainServerContainerMainServerConfigurationBasedOnConfigurationFile("other.yml").getMainServerName());
        // Reloading main.yml puts a NODE_1 configuration back in the container and keeps it in
        // read, the instance the failure check below compares against.
        read = MisaRiaMainServerConfigurationUtil
                .generateAndSetToMainServerContainerMainServerConfigurationBasedOnConfigurationFile("main.yml");

        Files.writeString(configuration.resolve("main.yml"), MAIN_YML.replace("  location: zone1\n", ""));
        assertThrows(MisaRiaConfigurationUtilException.class, () -> MisaRiaMainServerConfigurationUtil
                .generateAndSetToMainServerContainerMainServerConfigurationBasedOnConfigurationFile("main.yml"));
        // The failed load must not have replaced what the container held.
        assertSame(read, MisaRiaMainServerContainer.getInstance().getMisaRiaMainServerConfiguration());
    }
}
