/*
 * Checked exception that can also carry the Process and process ID involved in the failure, so a
 * handler can inspect that process; both values stay changeable through setters after
 * construction.
 */
package com.misaria.impl.process.manager.helper.exception;

public class MisaRiaOSInitException extends Exception {

    /**
     * Related process
     */
    private Process process;
    /**
     * Related process ID
     */
    private String processId;

    public MisaRiaOSInitException(String message, Process process, String processId) {
        super(message);
        this.process = process;
        this.processId = processId;
    }

    public MisaRiaOSInitException(String message, Throwable cause, Process process, String processId) {
        super(message, cause);
        this.process = process;
        this.processId = processId;
    }

    /**
     * The two constructors without process arguments leave process and processId null until the
     * setters are called.
     */
    public MisaRiaOSInitException(String message) {
        super(message);
    }

    public MisaRiaOSInitException(String message, Throwable cause) {
        super(message, cause);
    }

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

}
