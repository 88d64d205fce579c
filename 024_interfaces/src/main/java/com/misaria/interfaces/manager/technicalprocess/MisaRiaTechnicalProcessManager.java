/*
 * Contract for managing technical processes. start brings them up and fills the name list, and
 * stop takes them down. In between, callers can run named commands, print a summary or read
 * per-process runtime details. start and stop report failure by exception, but executeCommand
 * declares no checked exception and returns its outcome as a summary object instead.
 */
package com.misaria.interfaces.manager.technicalprocess;

import com.misaria.interfaces.manager.technicalprocess.exception.MisaRiaTechnicalProcessManagerException;
import com.misaria.interfaces.manager.technicalprocess.technical.operation.MisaRiaOperationOnTechnicalSummary;
import com.misaria.interfaces.manager.technicalprocess.technical.runtime.MisaRiaOSProcessAsTechnicalRuntimeDetail;

import java.io.PrintStream;
import java.util.Map;

/**
 * Runs the main server's technical (non-Java) processes, such as nginx, one per technical
 * configuration, and keeps them alive.
 */
public interface MisaRiaTechnicalProcessManager {

    /**
     * The name list is filled only after this succeeds. A failure arrives as
     * MisaRiaTechnicalProcessManagerException carrying its cause.
     */
    void start(PrintStream printStream) throws MisaRiaTechnicalProcessManagerException;

    /**
     * Takes the same kind of stream as start for progress text.
     */
    void stop(PrintStream printStream) throws MisaRiaTechnicalProcessManagerException;

    /**
     * Runs one of the named process's configured commands (for example start, stop, reload).
     */
    MisaRiaOperationOnTechnicalSummary executeCommand(String technicalProcessName, String command,
                                                      PrintStream printStream);

    /**
     * Writes to the stream rather than returning data; use the runtime detail map for checks in
     * code.
     */
    void printRunningProcessesSummary(PrintStream printStream);

    /**
     * Process id and running flag of every technical process, by name.
     */
    Map<String, MisaRiaOSProcessAsTechnicalRuntimeDetail> getMisaRiaOSProcessAsTechnicalRuntimeDetailMap()
            throws MisaRiaTechnicalProcessManagerException;

    /**
     * The technical configuration loaded for the given name, or null.
     */
    <T> T getTechnicalConfiguration(String technicalName);

    /**
     * Names of the technical processes, null before a successful start.
     */
    String[] getTechnicalNames();
}
