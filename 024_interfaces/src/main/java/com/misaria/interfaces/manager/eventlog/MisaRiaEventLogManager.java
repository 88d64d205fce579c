/*
 * Event store with a lifecycle: start and stop report on a PrintStream and fail with a checked
 * exception, while putLog adds entries and getCurrentLog reads them back.
 */
package com.misaria.interfaces.manager.eventlog;

import com.misaria.interfaces.manager.eventlog.exception.MisaRiaEventLogManagerException;
import com.misaria.interfaces.manager.eventlog.type.MisaRiaEventLogType;

import java.io.PrintStream;
import java.util.Map;

/**
 * The main server's event log: notable events (processes restarted by the keepers, memory errors)
 * kept for a while so that monitoring can show them.
 */
public interface MisaRiaEventLogManager {

    void start(PrintStream printStream) throws MisaRiaEventLogManagerException;

    void stop(PrintStream printStream) throws MisaRiaEventLogManagerException;

    /**
     * Takes only the type and the text; the node, address and time of an entry come from
     * elsewhere.
     */
    void putLog(MisaRiaEventLogType misaRiaEventLogType, String message);

    /**
     * A copy of the entries currently kept: entry key to MisaRiaEventLogEntry.
     */
    Map getCurrentLog();
}
