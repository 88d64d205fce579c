/*
 * Fixed set of event kinds, several of them BEFORE and AFTER pairs; renaming a constant here
 * breaks the by-name match with its twin unless both change.
 */
package com.misaria.interfaces.manager.eventlog.type;

/**
 * Kinds of event the main server puts into its event log. The names are the same as those of
 * the common (wire) twin MisaRiaCommonEventLogType, which is matched by name.
 */
public enum MisaRiaEventLogType {
    PROCESS_PID_IS_NOT_ALIVE,
    PROCESS_PID_IS_NOT_ALIVE_ADD_TO_RESTART_LIST,
    START_MICROSERVICES_STOPPED_OUTSIDE_MISARIA_BEFORE,
    START_MICROSERVICES_STOPPED_OUTSIDE_MISARIA_AFTER,
    START_TECHNICAL_PROCESSES_STOPPED_OUTSIDE_MISARIA_BEFORE,
    START_TECHNICAL_PROCESSES_STOPPED_OUTSIDE_MISARIA_AFTER,
    /**
     * The only memory kind without a BEFORE and AFTER pair.
     */
    MEMORY_ERROR_WITHOUT_RESTART,
    MEMORY_ERROR_WITH_RESTART_BEFORE,
    MEMORY_ERROR_WITH_RESTART_AFTER
}
