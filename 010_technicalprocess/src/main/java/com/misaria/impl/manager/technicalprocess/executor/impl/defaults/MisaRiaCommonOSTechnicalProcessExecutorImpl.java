/*
 * Runs generic OS technical processes straight from the operation map: start and stop delegate to
 * executeCommand, which passes the logical name to executeCommandInternal, and the running flag is
 * updated only after the command returns without an exception.
 */
package com.misaria.impl.manager.technicalprocess.executor.impl.defaults;

import com.misaria.common.configuration.technical.MisaRiaTechnicalConfiguration;
import com.misaria.impl.manager.technicalprocess.executor.base.MisaRiaBaseTechnicalProcessExecutor;
import com.misaria.impl.manager.technicalprocess.executor.exception.MisaRiaTechnicalProcessExecutorException;

import java.io.PrintStream;

public class MisaRiaCommonOSTechnicalProcessExecutorImpl extends MisaRiaBaseTechnicalProcessExecutor {

    public MisaRiaCommonOSTechnicalProcessExecutorImpl(MisaRiaTechnicalConfiguration misaRiaTechnicalConfiguration) {
        super(misaRiaTechnicalConfiguration);
    }

    @Override
    public void startSequence(PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException {
        executeCommand("start", errorPrintStream);
        // Reached only when the command did not throw, so a failed start leaves the flag
        // unchanged.
        isRunning = true;
    }

    @Override
    public void stopSequence(PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException {
        executeCommand("stop", errorPrintStream);
        isRunning = false;
    }

    @Override
    public void executeCommand(String command, PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException {
        executeCommandInternal(command, errorPrintStream);
    }

    @Override
    public String getProcessId() throws MisaRiaTechnicalProcessExecutorException {
        // No process id is tracked for generic processes, so a fixed "none" is returned whatever
        // the state.
        return "none";
    }

}
