/*
 * Manages an nginx process by combining configured OS commands with checks of nginx's pid file and
 * of the OS process list. The pid file is nginx.pid inside the log directory supplied by the
 * platform subclass. startSequence, stopSequence, and executeCommand for stop or terminate
 * register a MisaRiaThreadWaiter with the shared MisaRiaThreadWaiterManager and unregister it
 * afterwards; where a command is followed by a state check, waitThread is called in between. After
 * start, and after stop or terminate issued through executeCommand, the pid file and process list
 * decide the isRunning flag rather than the command's own result.
 */
package com.misaria.impl.manager.technicalprocess.executor.impl.nginx.base;

import com.misaria.common.configuration.technical.MisaRiaTechnicalConfiguration;
import com.misaria.impl.manager.technicalprocess.executor.base.MisaRiaBaseTechnicalProcessExecutor;
import com.misaria.impl.manager.technicalprocess.executor.exception.MisaRiaTechnicalProcessExecutorException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.common.MisaRiaFileCommonUtil;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.thread.MisaRiaThreadWaiterManager;
import com.misaria.impl.util.thread.logger.MisaRiaThreadActivityLogger;
import com.misaria.impl.util.thread.waiter.MisaRiaThreadWaiter;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class MisaRiaBaseNginxTechnicalProcessExecutor extends MisaRiaBaseTechnicalProcessExecutor {

    /**
     * Read once from the parameters map and passed to every MisaRiaThreadWaiter created here;
     * never null after construction.
     */
    private Integer waitAfterStopOperationTime;

    /**
     * Appended to the log directory's canonical path, giving <logs> + separator + "nginx.pid"; the
     * separator is already part of this constant.
     */
    private static final String PATH_TO_NGINX_PID_FILE = MisaRiaConstants.SYSTEM_FILE_SEP + "nginx.pid";

    public MisaRiaBaseNginxTechnicalProcessExecutor(MisaRiaTechnicalConfiguration misaRiaTechnicalConfiguration) {
        super(misaRiaTechnicalConfiguration);
        Map parametersMap = misaRiaTechnicalConfiguration.getParametersMap();
        if (parametersMap == null) {
            throw new IllegalArgumentException("can not find 'PARAMETERS' section in configuration file");
        }
        // The raw map value is cast directly, so a value that is not an Integer fails here with
        // ClassCastException; a missing key fails just below.
        waitAfterStopOperationTime = (Integer) parametersMap.get("waitAfterStopOperationTime");
        if (waitAfterStopOperationTime == null) {
            throw new IllegalArgumentException("can not find waitAfterStopOperationTime parameter");
        }
    }

    @Override
    public String getProcessId() throws MisaRiaTechnicalProcessExecutorException {
        return getProcessIdFromNginxLogFile();
    }

    /**
     * Returns "none" when the pid file is absent; otherwise reads the file and narrows its content
     * with the MisaRiaUtil helpers, taking line index 1 and then token index 1. Any failure,
     * including an unreadable file, is wrapped in the executor exception.
     */
    private String getProcessIdFromNginxLogFile() throws MisaRiaTechnicalProcessExecutorException {
        try {
            File logDirectory = getLogDirectory();
            File pidAsFile = MisaRiaFileUtil.getFileFromPath(logDirectory.getCanonicalPath() + PATH_TO_NGINX_PID_FILE);

            if (!pidAsFile.exists()) {
                return "none";
            } else {
                String pid = MisaRiaFileCommonUtil.readStringContentFromFileByNIO(pidAsFile);
                pid = MisaRiaUtil.getProperLineFromString(pid, 1);
                pid = MisaRiaUtil.getProperTokenFromString(pid, 1);
                return pid;
            }
        } catch (Exception e) {
            throw new MisaRiaTechnicalProcessExecutorException("can not getting nginx process id from file caused by:", e);
        }
    }

    /**
     * Implemented per platform; every pid file path in this class is built from the directory it
     * returns.
     */
    public abstract File getLogDirectory() throws MisaRiaTechnicalProcessExecutorException;

    /**
     * Decides among three starting states before issuing "start". A pid file whose process is
     * alive means nginx is already running, so nothing is launched. A pid file with a dead process
     * falls through to a normal start. With no pid file, any process-list entry containing "nginx"
     * triggers stop and then terminate, each followed by waitThread; if nginx is still listed, the
     * method gives up with isRunning true. After start and a wait, the pid file and the process
     * list again determine the flag.
     */
    @Override
    public void startSequence(PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException {
        // The logger echoes waiter errors and their stack traces to the caller's stream.
        final MisaRiaThreadWaiter misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, waitAfterStopOperationTime, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                errorPrintStream.println(message);
                th.printStackTrace(errorPrintStream);
            }
        });
        try {
            // Registered before any command, so the finally block below unregisters it whichever
            // return or exception ends the method.
            MisaRiaThreadWaiterManager.getInstance().registerThread(misaRiaThreadWaiter);

            File logDirectory = getLogDirectory();
            File pidAsFile = MisaRiaFileUtil.getFileFromPath(logDirectory.getCanonicalPath() + PATH_TO_NGINX_PID_FILE);

            if (pidAsFile.exists()) {
                errorPrintStream.println("nginx pid exists in file, checking if is still alive");
                String pid = MisaRiaFileCommonUtil.readStringContentFromFileByNIO(pidAsFile);
                pid = MisaRiaUtil.getProperLineFromString(pid, 1);
                pid = MisaRiaUtil.getProperTokenFromString(pid, 1);
                // Liveness is checked by pid through MisaRiaOSUtil, which is passed the configured
                // stream read wait time.
                boolean isAlive = MisaRiaOSUtil.isProcessAliveById(pid, misaRiaTechnicalConfiguration.getReadStreamsWaitTimeInMillis());
                if (isAlive) {
                    errorPrintStream.println("nginx pid:" + pid + " is still alive, so set isRunning flag to true and return start procedure");
                    isRunning = true;
                    return;
                } else {
                    errorPrintStream.println("nginx pid:" + pid + " is not alive, so let starts nginx normally");
                }
            } else {
                String allProcesses = MisaRiaOSUtil.getAllProcessOnOS();
                // A plain substring test on the whole listing, so any process whose listed text
                // contains "nginx" counts as a running nginx; a null listing counts as none
                // running.
                if (allProcesses != null && allProcesses.contains("nginx")) {
                    errorPrintStream.println("nginx pid does not exists in file, but it seems it is still alive, so try stop them and start");
                    executeCommandInternal("stop", errorPrintStream);
                    misaRiaThreadWaiter.waitThread();

                    executeCommandInternal("terminate", errorPrintStream);
                    misaRiaThreadWaiter.waitThread();

                    allProcesses = MisaRiaOSUtil.getAllProcessOnOS();
                    if (allProcesses != null && allProcesses.contains("nginx")) {
                        errorPrintStream.println("unfortunately could not stop nginx (and its pid does not exists in file) - please stop them by OS tools and start by MisaRia management tools");
                        // The flag is set true because an nginx outside the pid file's knowledge
                        // is still listed, even though no start was issued.
                        isRunning = true;
                        return;
                    } else {
                        errorPrintStream.println("nginx was stopped so let`s start them");
                    }
                } else {
                    errorPrintStream.println("nginx pid does not exists in file, and it seems it is not turn on, so let`s start them");
                }
            }

            executeCommandInternal("start", errorPrintStream);
            misaRiaThreadWaiter.waitThread();

            // The same File object is checked again, so a pid file written by the freshly started
            // nginx is picked up.
            if (pidAsFile.exists()) {
                String pid = MisaRiaFileCommonUtil.readStringContentFromFileByNIO(pidAsFile);
                pid = MisaRiaUtil.getProperLineFromString(pid, 1);
                pid = MisaRiaUtil.getProperTokenFromString(pid, 1);
                boolean isAlive = MisaRiaOSUtil.isProcessAliveById(pid, misaRiaTechnicalConfiguration.getReadStreamsWaitTimeInMillis());
                if (isAlive) {
                    errorPrintStream.println("nginx was started correctly");
                    isRunning = true;
                    return;
                } else {
                    errorPrintStream.println("nginx was not started correctly, check its configuration and start them by MisaRia management tools");
                    isRunning = false;
                    return;
                }
            } else {
                // Without a pid file, the process list alone decides: a listed nginx sets
                // isRunning true with a warning, and no listing means the start failed.
                String allProcesses = MisaRiaOSUtil.getAllProcessOnOS();
                if (allProcesses != null && allProcesses.contains("nginx")) {
                    errorPrintStream.println("unfortunately nginx pid does not exists in file but process is alive - please stop them by OS tools and start by MisaRia management tools");
                    isRunning = true;
                    return;
                } else {
                    errorPrintStream.println("unfortunately nginx pid does not exists in file and process is not alive - please check its configuration and start them by MisaRia management tools");
                    isRunning = false;
                    return;
                }
            }
        } catch (Throwable th) {
            // Every failure, including unchecked ones thrown by the utilities, is wrapped into the
            // checked executor exception.
            throw new MisaRiaTechnicalProcessExecutorException("can not execute start sequence on windows nginx caused by:", th);
        } finally {
            MisaRiaThreadWaiterManager.getInstance().unregisterThread(misaRiaThreadWaiter);
        }
    }

    /**
     * Runs only the configured "stop" command; unlike executeCommand("stop"), it neither waits nor
     * checks the pid file, and it leaves isRunning unchanged.
     */
    @Override
    public void stopSequence(PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException {
        errorPrintStream.println("stopping nginx technical process executor");
        final MisaRiaThreadWaiter misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, waitAfterStopOperationTime, new MisaRiaThreadActivityLogger() {
            @Override
            public void logError(String message, Throwable th) {
                errorPrintStream.println(message);
                th.printStackTrace(errorPrintStream);
            }
        });
        try {
            MisaRiaThreadWaiterManager.getInstance().registerThread(misaRiaThreadWaiter);
            executeCommandInternal("stop", errorPrintStream);
        } finally {
            MisaRiaThreadWaiterManager.getInstance().unregisterThread(misaRiaThreadWaiter);
        }
    }

    /**
     * Routes "start" to the full startSequence; all other names go straight to the operation map.
     * For "stop" and "terminate" only, it then waits and verifies the outcome. A pid file whose
     * process is dead, or no pid file and no listed nginx, sets isRunning false. A live pid, or a
     * listed nginx without a pid file, sets it true. Other commands leave the flag untouched.
     */
    @Override
    public void executeCommand(String command, PrintStream errorPrintStream) throws MisaRiaTechnicalProcessExecutorException {
        switch (command) {
            case "start":
                startSequence(errorPrintStream);
                break;
            default:
                executeCommandInternal(command, errorPrintStream);
                break;
        }

        if (commandSetWithFlagRunningOnFalse.contains(command)) {
            final MisaRiaThreadWaiter misaRiaThreadWaiter = new MisaRiaThreadWaiter(this, waitAfterStopOperationTime, new MisaRiaThreadActivityLogger() {
                @Override
                public void logError(String message, Throwable th) {
                    errorPrintStream.println(message);
                    th.printStackTrace(errorPrintStream);
                }
            });
            MisaRiaThreadWaiterManager.getInstance().registerThread(misaRiaThreadWaiter);
            // waitThread is called before the pid file is inspected, so the state check follows
            // the configured wait.
            misaRiaThreadWaiter.waitThread();

            try {
                File logDirectory = getLogDirectory();
                File pidAsFile = MisaRiaFileUtil.getFileFromPath(logDirectory.getCanonicalPath() + PATH_TO_NGINX_PID_FILE);

                if (pidAsFile.exists()) {
                    errorPrintStream.println("unfortunately nginx pid exists in file (but it should not) - checking its status...");
                    String pid = MisaRiaFileCommonUtil.readStringContentFromFileByNIO(pidAsFile);
                    pid = MisaRiaUtil.getProperLineFromString(pid, 1);
                    pid = MisaRiaUtil.getProperTokenFromString(pid, 1);
                    boolean isAlive = MisaRiaOSUtil.isProcessAliveById(pid, misaRiaTechnicalConfiguration.getReadStreamsWaitTimeInMillis());
                    if (!isAlive) {
                        errorPrintStream.println("nginx was stopped correctly");
                        isRunning = false;
                        return;
                    } else {
                        // Only the message differs by command: after "stop" the user is pointed to
                        // terminate through the management tools, after "terminate" to the OS
                        // tools.
                        switch (command) {
                            case "stop":
                                errorPrintStream.println("nginx was not stopped correctly, check its configuration and try again or terminate them by MisaRia management tools");
                                break;
                            case "terminate":
                                errorPrintStream.println("nginx was not stopped correctly, check its configuration and try again or terminate them by OS tools");
                                break;
                        }
                        isRunning = true;
                        return;
                    }
                } else {
                    String allProcesses = MisaRiaOSUtil.getAllProcessOnOS();
                    if (allProcesses != null && allProcesses.contains("nginx")) {
                        errorPrintStream.println("nginx pid does not exists in file but process is still alive - please stop them by OS tools and start by MisaRia management tools and tray again stop or terminate this process");
                        isRunning = true;
                        return;
                    } else {
                        errorPrintStream.println("nginx pid does not exists in file and process is not alive - everything it`s ok");
                        isRunning = false;
                        return;
                    }
                }
            } catch (Throwable th) {
                throw new MisaRiaTechnicalProcessExecutorException("can not check nginx process state caused by:", th);
            } finally {
                MisaRiaThreadWaiterManager.getInstance().unregisterThread(misaRiaThreadWaiter);
            }
        }
    }

    /**
     * Commands after which executeCommand checks that nginx actually went down; unmodifiable, so
     * its members cannot change at run time.
     */
    private static final Set<String> commandSetWithFlagRunningOnFalse = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("stop", "terminate")));

}
