/*
 * Holder pairing a Process with a process id string; both are set once in the constructor and only
 * exposed through getters, with no setters.
 */
package com.misaria.impl.manager.microserviceprocess.helper.process.output;

public class MisaRiaProcessHelperOutput {

    private Process process;
    private String processId;

    public MisaRiaProcessHelperOutput(Process process, String processId) {
        this.process = process;
        this.processId = processId;
    }

    public Process getProcess() {
        return process;
    }

    public String getProcessId() {
        return processId;
    }

}
