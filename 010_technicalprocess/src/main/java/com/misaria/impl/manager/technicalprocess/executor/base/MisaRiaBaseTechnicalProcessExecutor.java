/*
 * Provides the shared machinery for executors that run configured OS commands. The constructor
 * detects the operating system once. executeCommandInternal maps a logical command name to
 * concrete command text from the configuration's operation map, runs it through MisaRiaProcessUtil
 * in the configured directory, keeps the resulting Process and writes progress and output to the
 * given stream. Subclasses build their start, stop and command handling on this method and
 * maintain the isRunning flag, which isProcessRunning only reports.
 */
package com.misaria.impl.manager.technicalprocess.executor.base;

import com.misaria.common.configuration.technical.MisaRiaTechnicalConfiguration;
import com.misaria.impl.manager.technicalprocess.executor.MisaRiaTechnicalProcessExecutor;
import com.misaria.impl.manager.technicalprocess.executor.exception.MisaRiaTechnicalProcessExecutorException;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.os.exception.MisaRiaOSUtilException;
import com.misaria.impl.util.os.type.OSType;
import com.misaria.impl.util.process.MisaRiaProcessUtil;
import com.misaria.impl.util.process.exception.MisaRiaProcessUtilException;
import com.misaria.impl.util.process.output.MisaRiaProcessOutput;

import java.io.PrintStream;
import java.util.Map;

public abstract class MisaRiaBaseTechnicalProcessExecutor implements MisaRiaTechnicalProcessExecutor {

    protected MisaRiaTechnicalConfiguration misaRiaTechnicalConfiguration;

    /**
     * Holds the Process from the most recent executeCommandInternal call; each call replaces it,
     * so an earlier process handle is no longer reachable through this field.
     */
    protected Process process;

    protected OSType osType;

    /**
     * Starts false and is changed only by subclasses; this class never updates it after running a
     * command.
     */
    protected boolean isRunning = false;


    public MisaRiaBaseTechnicalProcessExecutor(MisaRiaTechnicalConfiguration misaRiaTechnicalConfiguration) {
        this.misaRiaTechnicalConfiguration = misaRiaTechnicalConfiguration;
        try {
            this.osType = MisaRiaOSUtil.getOSType();
        } catch (MisaRiaOSUtilException ex) {
            // A failure to detect the OS becomes an unchecked exception, so no executor can be
            // constructed without a known OS type.
            throw new IllegalStateException("an error occurred during constructing MisaRiaBaseTechnicalProcessExecutor " +
                    "caused by:", ex);
        }
    }

    protected void executeCommandInternal(String command, PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException {
        errorPrintStream.println("start executing " + misaRiaTechnicalConfiguration.getType() + " command:" + command + " for:" + osType);
        Map<String, String> operationMap = misaRiaTechnicalConfiguration.getOperationMap();

        // Keys are logical names such as "start" or "stop"; an unknown name yields null and stops
        // here before any process is launched.
        String commandToExecute = operationMap.get(command);
        if (commandToExecute == null) {
            throw new MisaRiaTechnicalProcessExecutorException("can not find " + misaRiaTechnicalConfiguration.getType() + " command:" + command + " for:" + osType);
        }

        int readStreamsWaitTimeInMillis = misaRiaTechnicalConfiguration.getReadStreamsWaitTimeInMillis();

        try {
            MisaRiaProcessOutput misaRiaProcessOutput = MisaRiaProcessUtil.executeOuterProcessAndLeaveOpenedStreams(commandToExecute,
                    misaRiaTechnicalConfiguration.getDirectory(),
                    readStreamsWaitTimeInMillis,
                    errorPrintStream);
            process = misaRiaProcessOutput.getProcess();

            String output = misaRiaProcessOutput.getOutput();
            // Null output and empty output are both logged with the same "is null" message.
            if (output != null && !output.equals("")) {
                errorPrintStream.println("process output after executing " + misaRiaTechnicalConfiguration.getType() + " command:" + command + " for:" + osType + "\n" + output);
            } else {
                errorPrintStream.println("process output after executing " + misaRiaTechnicalConfiguration.getType() + " command:" + command + " for:" + osType + " is null");
            }
        } catch (MisaRiaProcessUtilException e) {
            throw new MisaRiaTechnicalProcessExecutorException("can not executing " + misaRiaTechnicalConfiguration.getType() + " command:" + command + " for:" + osType + " caused by:", e);
        }
    }

    @Override
    public boolean isProcessRunning() {
        return isRunning;
    }
}
