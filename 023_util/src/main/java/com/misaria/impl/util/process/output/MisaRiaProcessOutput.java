package com.misaria.impl.util.process.output;

/**
 * A started OS process together with the standard output read from it.
 */
public class MisaRiaProcessOutput {

    private Process process;
    private String output;

    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String output) {
        this.output = output;
    }
}
