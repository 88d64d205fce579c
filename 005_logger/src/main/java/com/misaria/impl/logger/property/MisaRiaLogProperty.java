/*
 * Carries one log entry. Its level and text are fixed when it is built; the ids, source position,
 * thread and exception are attached afterwards through setters. Until a setter is called, each of
 * those fields keeps its Java default: 0 for numbers and null for the rest.
 */
package com.misaria.impl.logger.property;

import com.misaria.interfaces.logger.enums.LogMode;

/**
 * One log entry: its level, text and where it was written from.
 */
public class MisaRiaLogProperty {

    /**
     * The constructor fills the level and message and neither has a setter, so both stay as given.
     */
    private LogMode level;
    private String message;
    /**
     * An int, so an entry that never gets an id reads as 0, not null.
     */
    private int messageId;
    private String sessionId;
    private String requestId;
    private int lineNumber;
    /**
     * Stays null for an entry with no exception attached.
     */
    private Throwable thrown;
    private String sourceClassName;
    private String sourceMethodName;
    /**
     * A long, read as 0 until set.
     */
    private long threadId;

    public MisaRiaLogProperty(LogMode level, String message) {
        this.level = level;
        this.message = message;
    }

    public LogMode getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public Throwable getThrown() {
        return thrown;
    }

    public void setThrown(Throwable thrown) {
        this.thrown = thrown;
    }

    public String getSourceClassName() {
        return sourceClassName;
    }

    public void setSourceClassName(String sourceClassName) {
        this.sourceClassName = sourceClassName;
    }

    public String getSourceMethodName() {
        return sourceMethodName;
    }

    public void setSourceMethodName(String sourceMethodName) {
        this.sourceMethodName = sourceMethodName;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }
}
