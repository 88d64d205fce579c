/*
 * Plain bean for one console command. The no-argument constructor and setters let it be filled
 * field by field, and the other constructor sets all three fields in one call.
 */
package com.misaria.impl.util.command.details;

/**
 * One console command as read from its XML form: the command, its value and the session key.
 */
public class MisaRiaCommandDetails {

    private String command;
    private String value;
    private String sessionKey;

    public MisaRiaCommandDetails() {
    }

    /**
     * Stores the values as given, with no checks; any of them may be null.
     */
    public MisaRiaCommandDetails(String command, String value, String sessionKey) {
        this.command = command;
        this.value = value;
        this.sessionKey = sessionKey;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public String toString() {
        // sessionKey is left out of the text, so printing or logging the object does not show it.
        return "MisaRiaCommandDetails[command=" + command + ", value=" + value + "]";
    }
}
