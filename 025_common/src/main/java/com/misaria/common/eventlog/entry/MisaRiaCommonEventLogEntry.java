/*
 * Value object whose constructor sets all six fields and that has only getters, so an entry cannot
 * be changed after it is built. It keeps the time both as text and in milliseconds. toString joins
 * the text date, the type, the node and the message into one log line.
 */
package com.misaria.common.eventlog.entry;

import com.misaria.common.enums.eventlog.MisaRiaCommonEventLogType;

import java.io.Serializable;

/**
 * One event log entry as sent to monitoring clients: a copy of the main server's
 * MisaRiaEventLogEntry.
 */
public class MisaRiaCommonEventLogEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private MisaRiaCommonEventLogType logType;
    private String nodeName;
    private String nodeIp;
    private String putDateTime;
    private long putTimeInMilliseconds;
    private String message;

    public MisaRiaCommonEventLogEntry(MisaRiaCommonEventLogType logType, String nodeName, String nodeIp,
                                      String putDateTime, long putTimeInMilliseconds, String message) {
        this.logType = logType;
        this.nodeName = nodeName;
        this.nodeIp = nodeIp;
        this.putDateTime = putDateTime;
        this.putTimeInMilliseconds = putTimeInMilliseconds;
        this.message = message;
    }

    public MisaRiaCommonEventLogType getLogType() {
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
        // A null field prints as the word null, since string concatenation turns a null reference
        // into that text.
        return putDateTime + " " + logType + " node:" + nodeName + " (" + nodeIp + ") " + message;
    }
}
