/*
 * Groups a command and its value with the remote user who sent it and the time its execution
 * started. All four values are set by the constructor. The command, value and start date can be
 * replaced later, while the user property has no setter.
 */
package com.misaria.impl.entrypoint.main.multiprocess.command.userproperty.structure;

import com.misaria.impl.entrypoint.main.multiprocess.command.userproperty.MisaRiaRemoteUserProperty;

import java.util.Date;

/**
 * assigned command structure (information about properties of user, command and remote user)
 */
public class MisaRiaCommandStructure {

    private String command;
    private String commandValue;
    private MisaRiaRemoteUserProperty misaRiaRemoteUserProperty;
    private Date startCommandExecuteDate;


    /**
     * Arguments are stored as given. The Date and the user property are shared references, not
     * copies.
     */
    public MisaRiaCommandStructure(Date startCommandExecuteDate, String command, String commandValue,
                                  MisaRiaRemoteUserProperty misaRiaRemoteUserProperty) {

        this.startCommandExecuteDate = startCommandExecuteDate;
        this.command = command;
        this.commandValue = commandValue;
        this.misaRiaRemoteUserProperty = misaRiaRemoteUserProperty;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommandValue() {
        return commandValue;
    }

    public void setCommandValue(String commandValue) {
        this.commandValue = commandValue;
    }

    public MisaRiaRemoteUserProperty getMisaRiaRemoteUserProperty() {
        return misaRiaRemoteUserProperty;
    }

    public Date getStartCommandExecuteDate() {
        return startCommandExecuteDate;
    }

    public void setStartCommandExecuteDate(Date startCommandExecuteDate) {
        this.startCommandExecuteDate = startCommandExecuteDate;
    }

    /**
     * The start date is left out of this text, so two structures that differ only in start time
     * print the same.
     */
    @Override
    public String toString() {
        return "MisaRiaCommandStructure{" +
                "command='" + command + '\'' +
                ", commandValue='" + commandValue + '\'' +
                ", misaRiaRemoteUserProperty=" + misaRiaRemoteUserProperty +
                '}';
    }
}
