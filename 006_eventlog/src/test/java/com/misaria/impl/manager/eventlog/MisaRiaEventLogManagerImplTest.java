/*
 * Tests the event log manager's life cycle. Entries put before start are dropped. After start, an
 * entry carries the node name taken from the main server configuration and disappears once it
 * expires. A manager built with 0 as its third constructor argument refuses to start.
 */
package com.misaria.impl.manager.eventlog;

import com.misaria.common.configuration.main.MisaRiaMainServerConfiguration;
import com.misaria.common.container.main.MisaRiaMainServerContainer;
import com.misaria.impl.logger.impl.empty.MisaRiaEmptyLoggerImpl;
import com.misaria.interfaces.manager.eventlog.entry.MisaRiaEventLogEntry;
import com.misaria.interfaces.manager.eventlog.exception.MisaRiaEventLogManagerException;
import com.misaria.interfaces.manager.eventlog.type.MisaRiaEventLogType;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MisaRiaEventLogManagerImplTest {

    @Test
    void entriesAreKeptUntilTheyExpire() throws Exception {
        MisaRiaMainServerConfiguration configuration = new MisaRiaMainServerConfiguration();
        // Must be set in the container before putLog, since the entry checked below carries
        // "NODE_1" as its node name.
        configuration.setMainServerName("NODE_1");
        MisaRiaMainServerContainer.getInstance().setMisaRiaMainServerConfiguration(configuration);
        MisaRiaEventLogManagerImpl manager = new MisaRiaEventLogManagerImpl(100, 500, 1, MisaRiaEmptyLoggerImpl.getInstance());

        // Put before start, so the single entry found later must be the second one.
        manager.putLog(MisaRiaEventLogType.PROCESS_PID_IS_NOT_ALIVE, "dropped before start");
        manager.start(System.out);
        try {
            manager.putLog(MisaRiaEventLogType.PROCESS_PID_IS_NOT_ALIVE, "process 12 is gone");

            Map<String, MisaRiaEventLogEntry> log = manager.getCurrentLog();
            assertEquals(1, log.size());
            MisaRiaEventLogEntry entry = log.values().iterator().next();
            assertEquals("NODE_1", entry.getNodeName());
            assertEquals("process 12 is gone", entry.getMessage());

            // Polls for up to ten seconds instead of sleeping a fixed time, so the test ends as
            // soon as the entry expires.
            long deadline = System.currentTimeMillis() + 10000;
            while (!manager.getCurrentLog().isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertTrue(manager.getCurrentLog().isEmpty());
        } finally {
            // Stops the manager even when an assertion above fails, so a started manager never
            // outlives the test.
            manager.stop(System.out);
        }
    }

    @Test
    void aSizeLimitOfZeroIsRefused() {
        // Construction with 0 succeeds; the refusal comes only from start.
        MisaRiaEventLogManagerImpl manager = new MisaRiaEventLogManagerImpl(100, 500, 0, MisaRiaEmptyLoggerImpl.getInstance());

        assertThrows(MisaRiaEventLogManagerException.class, () -> manager.start(System.out));
    }
}
