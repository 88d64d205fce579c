package com.misaria.impl.manager.technicalprocess.executor;

import com.misaria.impl.manager.technicalprocess.executor.exception.MisaRiaTechnicalProcessExecutorException;

import java.io.PrintStream;

/**
 * useful like executor which should execute specific commands
 *
 */
public interface MisaRiaTechnicalProcessExecutor {

    /**
     * to be used for start new specific command
     *
     * @param errorPrintStream stream where are printed errors or output information
     * @throws MisaRiaTechnicalProcessExecutorException can be thrown during executing
     */
    void startSequence(PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException;

    /**
     * to be used for stopping current implementation
     *
     * @param errorPrintStream stream where are printed errors or output information
     * @throws MisaRiaTechnicalProcessExecutorException can be thrown during executing
     */
    void stopSequence(PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException;

    /**
     * to be used for especial command execution
     *
     * @param command          operation which should be performed
     * @param errorPrintStream stream where are printed errors or output information
     * @throws MisaRiaTechnicalProcessExecutorException can be thrown during executing
     */
    void executeCommand(String command, PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException;

    /**
     * to check if process this executor is working with is alive
     *
     * @return true if is alive otherwise false
     */
    boolean isProcessRunning();

    /**
     * to get process id caused by start
     *
     * @return process id
     */
    String getProcessId() throws MisaRiaTechnicalProcessExecutorException;
}
