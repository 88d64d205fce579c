/*
 * Holder that pairs a Process with its process ID; both fields are set once in the constructor and
 * only read afterwards.
 */
package com.misaria.impl.process.manager.helper.result;

public class MisaRiaMultiProcessManagerHelperOutput {

    private Process process;
    private String processId;

    public MisaRiaMultiProcessManagerHelperOutput(Process process, String processId) {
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
