/*
 * Read-only record: all six fields are final, set once by the constructor and only read through
 * getters, so an entry never changes once it is built.
 */
package com.misaria.interfaces.manager.eventlog.entry;

import com.misaria.interfaces.manager.eventlog.type.MisaRiaEventLogType;

/**
 * One event of the main server's event log: its type, the node that put it and when, and its text.
 */
public class MisaRiaEventLogEntry {

    private final MisaRiaEventLogType logType;
    private final String nodeName;
    private final String nodeIp;
    /**
     * The same moment is kept twice: as formatted text for display and as milliseconds for
     * arithmetic such as ordering.
     */
    private final String putDateTime;
    private final long putTimeInMilliseconds;
    private final String message;

    public MisaRiaEventLogEntry(MisaRiaEventLogType logType, String nodeName, String nodeIp, String putDateTime,
                                long putTimeInMilliseconds, String message) {
        this.logType = logType;
        this.nodeName = nodeName;
        this.nodeIp = nodeIp;
        this.putDateTime = putDateTime;
        this.putTimeInMilliseconds = putTimeInMilliseconds;
        this.message = message;
    }

    public MisaRiaEventLogType getLogType() {
        return logType;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNodeIp() {
        return nodeIp;
    }

    public String getPutDateTime() {
        return putDateTime;
    }

    public long getPutTimeInMilliseconds() {
        return putTimeInMilliseconds;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Example: putDateTime "T", type MEMORY_ERROR_WITHOUT_RESTART, node "n1" with nodeIp "ip1"
        // and message "m" give "[event log] T MEMORY_ERROR_WITHOUT_RESTART node:n1 (ip1) m"; a
        // null field prints as "null".
        return "[event log] " + putDateTime + " " + logType + " node:" + nodeName + " (" + nodeIp + ") " + message;
    }
}
