/*
 * Starts a microservice as a separate JVM process and then drives it through its startup commands.
 * initOSProcess builds a java command line, or runs a given command, and reads the child's
 * standard and error output on two threads until an end marker or a timeout. It then judges
 * success from tags in that output and takes the process id from it. The command methods each send
 * one request through sendCommandToTransmissionEntryPoint, which serializes a
 * MisaRiaMicroserviceTransmissionInput, waits for the reply and turns a remote error into
 * MisaRiaCommandExecutingException. The sequence method runs init and then a fixed series of
 * commands, and if any step fails it kills the child when a handle exists before throwing.
 */
package com.misaria.impl.process.manager.helper;

import com.misaria.common.communication.command.interpreter.transmission.microservice.to.MisaRiaMicroserviceTransmissionInput;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.MisaRiaMicroserviceTransmissionOutput;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaGetRemotelyBeanNamesIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaRedirectSystemOutAndErrIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaSetMainServerNameIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaSetMainServersInZoneConfigurationIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaStartApplicationContainerIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaStartServersIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.in.MisaRiaStopServersAndShutdownProcessIn;
import com.misaria.common.communication.command.interpreter.transmission.microservice.to.out.MisaRiaGetRemotelyBeanNamesOut;
import com.misaria.common.various.MisaRiaMainServerInZoneConfiguration;
import com.misaria.common.container.MisaRiaCommonProgrammingContainer;
import com.misaria.control.information.command.interpreter.transmission.microservice.MisaRiaMicroserviceTransmissionCommandInterpreterOperationType;
import com.misaria.impl.process.manager.configuration.type.MisaRiaProcessConfigurationFileType;
import com.misaria.impl.process.manager.helper.exception.MisaRiaCommandExecutingException;
import com.misaria.impl.process.manager.helper.exception.MisaRiaOSInitException;
import com.misaria.impl.process.manager.helper.exception.MisaRiaProcessManagerHelperException;
import com.misaria.impl.process.manager.helper.result.MisaRiaMultiProcessManagerHelperOutput;
import com.misaria.impl.process.manager.helper.util.MisaRiaMultiProcessManagerHelperUtil;
import com.misaria.impl.serialize.java.MisaRiaJavaSerializerImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.communication.function.PrintStreamFunction;
import com.misaria.impl.util.communication.function.SerializeDeserializeFunction;
import com.misaria.impl.util.communication.function.exception.SerializeDeserializeFunctionException;
import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.exception.MisaRiaUtilException;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.file.exception.MisaRiaFileUtilException;
import com.misaria.impl.util.runnable.MisaRiaInfoAboutTakesTimeRunnable;
import com.misaria.impl.util.runnable.MisaRiaInfoAboutTimeRemainingToTimeoutRunnable;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Keeps no per-call state: everything a call needs comes in as arguments, and only the logger and
 * the serializer are held as fields.
 */
public class MisaRiaProcessInitManagerHelper {

    /**
     * Logger taken from the MisaRiaSystemContainer singleton when the helper is created; it
     * records the raw command line, debug output and cleanup messages.
     */
    private MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

    /**
     * Serializer behind the serialize and deserialize callbacks in
     * sendCommandToTransmissionEntryPoint, so both the outgoing input and the incoming reply go
     * through it.
     */
    private MisaRiaSerializer misaRiaSerializer = MisaRiaJavaSerializerImpl.getInstance();

    /**
     * Runs initOSProcess and then the startup commands for the configuration type, and returns the
     * init output holding the child process and its id. Every failure is rethrown as
     * MisaRiaProcessManagerHelperException after the finally block tries to kill the child. On
     * success the child keeps running, and the caller reaches it through the returned output.
     */
    public MisaRiaMultiProcessManagerHelperOutput initOSProcessAsMicroserviceAndDoOtherSequenceOperation(String microserviceName, MisaRiaProcessConfigurationFileType misaRiaProcessConfigurationFileType, String javaBinPath, String processStartCommand, int servicePort, int queuePort, int transmissionPort, String logMode, String localHostName, long waitForProcessInitResponseTime, long waitForProcessStartResponseTime, int socketConnectionTimeout, String jvmStartOptions, boolean setAllFilesToJVMAppClassLoader, String microserviceConfigurationFileName, PrintStream printStream) throws MisaRiaProcessManagerHelperException {
        // process and processId are declared outside the try so the finally block can see them;
        // they stay null when initOSProcess fails until the catch copies them from the exception.
        Process process = null;
        String processId = null;
        boolean isErrorOccurred = false;
        try {
            // Blocks for up to twice waitForProcessInitResponseTime while both output streams are
            // read; any failure in here surfaces as MisaRiaOSInitException.
            MisaRiaMultiProcessManagerHelperOutput misaRiaMultiProcessManagerHelperOutput = initOSProcess(microserviceName, misaRiaProcessConfigurationFileType, javaBinPath, processStartCommand, servicePort, queuePort, transmissionPort, logMode, localHostName, waitForProcessInitResponseTime, jvmStartOptions, setAllFilesToJVMAppClassLoader, microserviceConfigurationFileName, printStream);

            process = misaRiaMultiProcessManagerHelperOutput.getProcess();
            processId = misaRiaMultiProcessManagerHelperOutput.getProcessId();

            // All three listed types first send the zone configuration, then the main server name,
            // then start servers, each waiting for its reply. The native types then start the
            // application container, while SERVLET_YML instead asks the child to redirect
            // System.out and System.err. The first command that fails throws and skips the rest,
            // and a type not listed here sends no commands.
            switch (misaRiaProcessConfigurationFileType) {
                case NATIVE_JAVA:
                    setMainServersInZone(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    setMainServerName(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    startServers(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    startApplicationContainer(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    break;
                case NATIVE_YML:
                    setMainServersInZone(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    setMainServerName(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    startServers(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    startApplicationContainer(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    break;
                case SERVLET_YML:
                    setMainServersInZone(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    setMainServerName(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    startServers(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    redirectSystemOutAndErr(microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
                    break;
            }

            return misaRiaMultiProcessManagerHelperOutput;

        } catch (MisaRiaOSInitException e) {
            isErrorOccurred = true;
            // initOSProcess failed before the assignments above ran, so the handle and id come
            // from the exception; the id is null when the failure came before the id tag was
            // parsed.
            process = e.getProcess();
            processId = e.getProcessId();
            throw new MisaRiaProcessManagerHelperException("an error occurred during starting microservice:" + microserviceName + " caused by:", e);
        } catch (MisaRiaCommandExecutingException e) {
            // Here the child started and passed init, so process and processId were already set
            // above and the finally block will try to kill it.
            isErrorOccurred = true;
            throw new MisaRiaProcessManagerHelperException("an error occurred during command executing for microservice:" + microserviceName + " caused by:", e);
        } catch (Throwable th) {
            // Catches anything else, including errors and unchecked exceptions thrown while
            // commands run, so cleanup is attempted on every failure path.
            isErrorOccurred = true;
            throw new MisaRiaProcessManagerHelperException("an unexpected error occurred during starting local microservice for microservice name:" + microserviceName + " caused by:", th);
        } finally {
            // Cleanup runs only on failure; without a process handle, for example when the port
            // check stopped the launch, only this message is printed.
            if (isErrorOccurred) {
                printStream.println("try destroy microservice for microservice name:" + microserviceName + " because microservice not started correctly, repair microservice and try start again");
                try {
                    // process is non-null only when the launch got as far as starting the child,
                    // either from the init output or from the carried exception.
                    if (process != null) {
                        printStream.println("process for microservice name:" + microserviceName + " is not null and its described by:" + process + ", process id:" + processId);

                        try {
                            // Parsing only checks that the id is numeric; a null or non-numeric id
                            // throws NumberFormatException, which the catch below logs as a
                            // warning before destroyForcibly still runs.
                            Long.parseLong(processId);
                            // The kill -9 command (SIGKILL) is used only on POSIX systems;
                            // elsewhere destroyForcibly below is the only step that acts on the
                            // child.
                            if (MisaRiaUtil.isRunningOnPosix()) {
                                ProcessBuilder processBuilder = new ProcessBuilder("kill", "-9", processId);
                                Process destroyProcess = processBuilder.start();
                                if (destroyProcess != null) {
                                    destroyProcess.destroy();
                                }
                                misaRiaLogger.log(12, LogMode.INFO, "microservice id:" + processId + " was properly destroy by posix destroy command");
                            }
                        } catch (Throwable e) {
                            misaRiaLogger.log(13, LogMode.WARN, "an error occurred during parse microservice id:" + processId + " because is not a number, parse error caused by:" + e.getMessage());
                        }

                        printStream.println("try forcible destroy process for microservice:" + microserviceName);
                        // Runs whether or not the kill command was issued, acting on the Process
                        // handle obtained at launch.
                        process.destroyForcibly();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(printStream);
                    misaRiaLogger.log(14, LogMode.ERROR, "an error occurred during destroy for microservice:" + microserviceName + " caused by:", ex);
                }
            }
        }
    }

    /**
     * Starts the OS process, collects its standard and error output until the end marker or the
     * timeout, and judges success from the tags in that output. Every failure is a
     * MisaRiaOSInitException carrying the process and id known at that point.
     */
    private MisaRiaMultiProcessManagerHelperOutput initOSProcess(String microserviceName, MisaRiaProcessConfigurationFileType misaRiaProcessConfigurationFileType, String javaBinPath, String processStartCommand, int servicePort, int queuePort, int transmissionPort, String logMode, String localHostName, long waitForProcessInitResponseTime, String jvmStartOptions, boolean setAllFilesToJVMAppClassLoader, String microserviceConfigurationFileName, PrintStream printStream) throws MisaRiaOSInitException {

        // Declared outside the try so the outer catch can attach whatever handle and id exist when
        // a failure happens.
        Process process = null;
        String processId = null;
        try {
            printStream.println("init microservice:" + microserviceName);

            // The progress runnable reports elapsed time on its own thread while the launch and
            // the waits below block; the inner finally stops it on every path.
            MisaRiaInfoAboutTakesTimeRunnable misaRiaInfoAboutTakesTimeRunnable = new MisaRiaInfoAboutTakesTimeRunnable("init new microservice for microservice:" + microserviceName + " is executing now and takes so far:", printStream, 4000L);
            Thread infoAboutTakesTimeThread = new Thread(misaRiaInfoAboutTakesTimeRunnable);
            infoAboutTakesTimeThread.start();
            // These builders are filled by the two reader threads and are turned into strings here
            // only after the waits end or time out.
            StringBuilder processErrorOutputBuilder = new StringBuilder();
            StringBuilder processStandardOutputBuilder = new StringBuilder();
            Thread processStandardInputStreamReaderThread = null;
            Thread processErrorInputStreamReaderThread = null;

            try {

                String classPathFileSeparator = MisaRiaUtil.getClassPathFileSeparatorBasedOnOSType();

                // When MisaRiaMultiProcessManagerHelperUtil reports a process alive on servicePort
                // nothing is launched; the catch below wraps this into MisaRiaOSInitException with
                // a null process, so the caller has nothing to kill.
                if (MisaRiaMultiProcessManagerHelperUtil.isProcessAliveOnPort(localHostName, servicePort, printStream)) {
                    throw new MisaRiaProcessManagerHelperException("old microservice for microservice:" + microserviceName + " is still alive and responding or another microservice listening on port number:" + servicePort + " - stop that old or another microservice clear start this microservice on port number:" + servicePort);
                }
                // A null or empty processStartCommand means the java command line is built here;
                // otherwise the given command runs as is, and javaBinPath, jvmStartOptions and the
                // class path settings are ignored.
                if (processStartCommand == null || processStartCommand.equals("")) {

                    List<String> processListParams = new ArrayList<String>();

                    String java_executable_file = "";
                    // A non-empty javaBinPath is used as the full path of the java executable;
                    // otherwise MisaRiaUtil supplies it.
                    if (javaBinPath != null && !javaBinPath.equals("")) {
                        java_executable_file = javaBinPath;
                    } else {
                        java_executable_file = MisaRiaUtil.getJavaExecutableFile();
                    }

                    processListParams.add(java_executable_file);

                    if (jvmStartOptions != null) {
                        // Options are split on spaces only, one argument per token, and
                        // StringTokenizer skips runs of spaces; an option whose value itself
                        // contains a space becomes two arguments.
                        StringTokenizer stringTokenizer = new StringTokenizer(jvmStartOptions, " ");
                        while (stringTokenizer.hasMoreElements()) {
                            processListParams.add((String) stringTokenizer.nextElement());
                        }
                    }

                    // libPath is the canonical lib directory under the current working directory,
                    // so it depends on where the manager was started; for example, with working
                    // directory /opt/app and / as the separator it is /opt/app/lib.
                    String startLibBasePath = MisaRiaConstants.SYSTEM_FILE_SEP + "lib";
                    File file = new File(".");
                    file = new File(file.getCanonicalPath() + startLibBasePath);
                    String libPath = file.getCanonicalPath();

                    processListParams.add("-cp");

                    StringBuilder classPathStringBuilder = new StringBuilder();

                    // Every entry, the last one included, ends with the OS-dependent class path
                    // separator, so entries appended by the helper util below follow on directly.
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-starter-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-starter-logger-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-util-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-reference-container-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-classloader-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-interfaces-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-command-interpreter-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-command-executor-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-classloader-manager-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-compilator-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-singleton-container-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-starter-logger-manager-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-printstream-strategy-manager-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-control-information-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP + "misaria-common-1.4.0.4.jar" + classPathFileSeparator);
                    classPathStringBuilder.append(libPath + MisaRiaConstants.SYSTEM_FILE_SEP +  "ext" + MisaRiaConstants.SYSTEM_FILE_SEP + "snakeyaml-1.11.jar" + classPathFileSeparator);


                    // Extra entries are added only when requested. NATIVE_YML adds all of the
                    // microservice's class path files. SERVLET_YML first copies the microservice
                    // content into a temporary directory and then adds only the servlet entries.
                    // NATIVE_JAVA adds nothing.
                    if (setAllFilesToJVMAppClassLoader) {
                        switch (misaRiaProcessConfigurationFileType) {
                            case NATIVE_YML:
                                MisaRiaMultiProcessManagerHelperUtil.addAllClassPathFilesToCommandBuffer(classPathStringBuilder, microserviceName);
                                break;
                            case SERVLET_YML:
                                MisaRiaMultiProcessManagerHelperUtil.createTempDirectoryAndCopyMicroserviceContent(microserviceName);
                                MisaRiaMultiProcessManagerHelperUtil.addOnlyForServletClassPathFilesToCommandBuffer(classPathStringBuilder, microserviceName);
                                break;
                        }
                    }

                    processListParams.add(classPathStringBuilder.toString());

                    // The main class receives every argument as a string: ports are written in
                    // decimal, and a null logMode becomes the text null through String.valueOf. A
                    // null microserviceConfigurationFileName makes ProcessBuilder.start throw
                    // NullPointerException, which ends up as MisaRiaOSInitException.
                    processListParams.add("com.misaria.starter.microservice.init.MisaRiaMicroserviceInitializer");
                    processListParams.add("init");
                    processListParams.add(microserviceName);
                    processListParams.add(misaRiaProcessConfigurationFileType.getName());
                    processListParams.add(microserviceConfigurationFileName);
                    processListParams.add(String.valueOf(servicePort));
                    processListParams.add(String.valueOf(queuePort));
                    processListParams.add(String.valueOf(transmissionPort));
                    processListParams.add(String.valueOf(logMode));

                    // The joined string is only logged; the child receives the list itself, so an
                    // argument containing spaces stays one argument.
                    String processRawCommand = MisaRiaUtil.getListToStringWithWithSpace(processListParams);
                    misaRiaLogger.log(1, LogMode.INFO, "microservice:" + microserviceName + " raw microservice command:" + processRawCommand);

                    ProcessBuilder processBuilder = new ProcessBuilder(processListParams);
                    process = processBuilder.start();

                } else {
                    // Runtime.exec with a single string splits it on whitespace, so quoted
                    // arguments are not kept together.
                    process = Runtime.getRuntime().exec(processStartCommand);
                }

                // getInputStream is the child's standard output; both streams are drained
                // concurrently so that a full pipe on one cannot stall the child while the other
                // is being waited on.
                final InputStream processErrorStream = process.getErrorStream();
                final InputStream processInputStream = process.getInputStream();
                // Each queue holds at most one token, added by its reader when reading stops
                // normally; if a reader throws, no token arrives and the matching wait below runs
                // to its full timeout.
                final BlockingQueue<Integer> standardBlockingQueue = new ArrayBlockingQueue<Integer>(1);
                final BlockingQueue<Integer> errorBlockingQueue = new ArrayBlockingQueue<Integer>(1);

                // Reads standard output line by line until end of stream or a line containing the
                // end marker, so a child that keeps running does not keep this thread reading
                // after init.
                processStandardInputStreamReaderThread = new Thread() {
                    public void run() {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(processInputStream));
                        String tempString;
                        try {
                            do {
                                tempString = bufferedReader.readLine();
                                if (tempString != null) {
                                    processStandardOutputBuilder.append(tempString);
                                    // readLine strips line terminators, so this check never finds
                                    // one and CRLF is appended after every line; the marker line
                                    // itself stays in the builder, and the tag checks below rely
                                    // on that.
                                    if (tempString.indexOf("\r\n") == -1) {
                                        processStandardOutputBuilder.append("\r\n");
                                    }
                                }
                            }
                            while (tempString != null && tempString.indexOf("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]") == -1);
                            // Signals the main thread; this line is also reached when the stream
                            // ends without the marker, for example when the child exits early.
                            standardBlockingQueue.add(1);
                        } catch (Throwable e) {
                            e.printStackTrace(printStream);
                        }
                    }
                };
                processStandardInputStreamReaderThread.start();

                // Same loop for the error stream, filling processErrorOutputBuilder and signalling
                // errorBlockingQueue.
                processErrorInputStreamReaderThread = new Thread() {
                    public void run() {
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(processErrorStream));
                        String tempString;
                        try {
                            do {
                                tempString = bufferedReader.readLine();
                                if (tempString != null) {
                                    processErrorOutputBuilder.append(tempString);
                                    if (tempString.indexOf("\r\n") == -1) {
                                        processErrorOutputBuilder.append("\r\n");
                                    }
                                }
                            }
                            while (tempString != null && tempString.indexOf("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]") == -1);
                            errorBlockingQueue.add(1);
                        } catch (Throwable e) {
                            e.printStackTrace(printStream);
                        }
                    }
                };
                processErrorInputStreamReaderThread.start();

                try {
                    printStream.println("now main microservice is waiting:" + waitForProcessInitResponseTime + " milliseconds for each microservice input stream (standard, error) to initialize microservice microservice:" + microserviceName + " by operating system");
                    // The two waits run one after the other, each with the full timeout, and their
                    // results are ignored. For example, with 90000 ms the main thread can wait up
                    // to 180000 ms when neither stream reaches the marker; an early finish on one
                    // stream shortens only that wait.
                    standardBlockingQueue.poll(waitForProcessInitResponseTime, TimeUnit.MILLISECONDS);
                    errorBlockingQueue.poll(waitForProcessInitResponseTime, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // After an interruption the method still goes on to judge whatever output has
                    // been collected.
                    printStream.println("waiting task was interrupted during init microservice:" + microserviceName);
                } finally {
                    standardBlockingQueue.clear();
                    errorBlockingQueue.clear();
                }

            } catch (Throwable th) {
                // processId is null here because it is parsed only after this block.
                throw new MisaRiaOSInitException("an unexpected error occurred during init os process for microservice:" + microserviceName + " caused by:", th, process, null);
            } finally {
                // Stops the progress runnable and interrupts its thread, then the empty loop keeps
                // the calling thread here until the progress thread has ended.
                if (misaRiaInfoAboutTakesTimeRunnable.isRunning()) {
                    misaRiaInfoAboutTakesTimeRunnable.stop();
                }
                infoAboutTakesTimeThread.interrupt();
                while (infoAboutTakesTimeThread.isAlive()) {
                    //this operation wait for stop thread MisaRiaInfoAboutTakesTimeRunnable
                }

                try {
                    // A reader thread is null when the failure came before it was created; the
                    // empty catches then absorb the NullPointerException so the remaining cleanup
                    // still runs.
                    processStandardInputStreamReaderThread.interrupt();
                } catch (Throwable e) {

                }
                try {
                    processErrorInputStreamReaderThread.interrupt();
                } catch (Throwable e) {

                }
            }

            MisaRiaUtil.removeLastEndOfLineFromStringBuilder(processErrorOutputBuilder);
            MisaRiaUtil.removeLastEndOfLineFromStringBuilder(processStandardOutputBuilder);
            // The strings are snapshots, so lines a reader appends after this point are not judged
            // or returned.
            String processErrorOutputBuilderAsString = processErrorOutputBuilder.toString();
            String processStandardOutputBuilderAsString = processStandardOutputBuilder.toString();

            // The full child output is logged only when the logger is in DEBUG mode.
            if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                misaRiaLogger.log(12, LogMode.DEBUG, "microservice:" + microserviceName + "\nprocess standard output:" + processStandardOutputBuilderAsString + "\nprocess error output:" + processErrorOutputBuilderAsString);
            }

            try {
                // The id is the text between these opening and closing tags in standard output; if
                // it cannot be parsed the error is saved to a file and processId stays null, which
                // the caller's cleanup treats as non-numeric.
                processId = MisaRiaUtil.getValueFromJLNSMessage("[JLPIT]-[PROCESS_ID]", "[/PROCESS_ID]-[/JLPIT]", processStandardOutputBuilderAsString);
            } catch (MisaRiaUtilException e) {
                // One file name per microservice, for example parseProcessIdError_orders for a
                // microservice named orders.
                final String fileName = "parseProcessIdError_" + microserviceName;
                try {
                    MisaRiaFileUtil.saveLogError("can not parse microservice id from microservice:" + microserviceName + " output stream, error details:" + MisaRiaUtil.getStringFromThrowable(e), fileName);
                } catch (MisaRiaFileUtilException saveException) {
                    misaRiaLogger.log(13, LogMode.ERROR, "an error occurred during save log error caused by:", saveException);
                }
            }

            // The checks run in order and the first match throws. An error stream with content but
            // no end marker counts as the JVM failing, and one with the marker plus the error tag
            // counts as an application failure. With an empty error stream, or one holding the
            // marker but no error tag, success depends on standard output being non-empty and
            // holding the success tag or the end marker.
            if (processErrorOutputBuilderAsString.length() > 0 && !processErrorOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]")) {
                throw new MisaRiaOSInitException("JVM microservice for microservice:" + microserviceName + " does not initializing correctly by OS and responding with error in microservice error stream:" + processErrorOutputBuilderAsString, process, processId);
            } else if (processErrorOutputBuilderAsString.length() > 0 && processErrorOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_ERROR]-[/JLPIOST]")) {
                throw new MisaRiaOSInitException("Microservice:" + microserviceName + " has an application error and responding with error in microservice error stream:" + processErrorOutputBuilderAsString, process, processId);
            } else if (processErrorOutputBuilderAsString.length() > 0 && !processErrorOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_ERROR]-[/JLPIOST]") && !processErrorOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]")) {
                throw new MisaRiaOSInitException("Microservice:" + microserviceName + " has an illegal type and responding with error in microservice error stream:" + processErrorOutputBuilderAsString, process, processId);
            } else if (processStandardOutputBuilderAsString.length() == 0) {
                throw new MisaRiaOSInitException(new StringBuilder()
                        .append("JVM microservice for microservice:").append(microserviceName)
                        .append(" does not initializing correctly by OS. ")
                        .append("Standard microservice input stream does not return any content ")
                        .append("(try increase waitForProcessInitResponseTime property in microservice configuration file - ")
                        .append("if Xmx parameter equals 256M than waitForProcessInitResponseTime should be at least 90000 value and should be scaled proportionally with Xmx, ")
                        .append("ex. 512M->180000, 1024M->360000, etc..)")
                        .toString(), process, processId);
            } else if (processStandardOutputBuilderAsString.length() > 0 && !processStandardOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_SUCCESS]-[/JLPIOST]") && !processStandardOutputBuilderAsString.contains("[JLPIOST]-[PROCESS_INIT_END_OF_STREAM]-[/JLPIOST]")) {
                // For example, standard output holding only a stack trace, with neither the
                // success tag nor the end marker, ends here.
                throw new MisaRiaOSInitException("JVM microservice for microservice:" + microserviceName + " does not initializing correctly by OS. Standard microservice input stream stream does not return PROCESS_INIT_SUCCESS tag but:" + processStandardOutputBuilderAsString, process, processId);
            } else {
                // On success the whole standard output, tags included, is printed for the
                // operator.
                printStream.println("microservice:" + microserviceName + " returns init microservice information:\n" + processStandardOutputBuilderAsString);
            }
            // processId can be null here when the id tag was missing, even though init counted as
            // successful.
            return new MisaRiaMultiProcessManagerHelperOutput(process, processId);
        } catch (MisaRiaOSInitException e) {
            // MisaRiaOSInitException is rethrown unchanged so its process and id are kept;
            // anything else is wrapped below with the handle and id known at this point.
            throw e;
        } catch (Throwable th) {
            throw new MisaRiaOSInitException("an unexpected error occurred during starting process for microservice:" + microserviceName + " caused by:", th, process, processId);
        }
    }

    /**
     * Sends the zone server configuration currently held in MisaRiaCommonProgrammingContainer to
     * the child.
     */
    public void setMainServersInZone(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
        MisaRiaSetMainServersInZoneConfigurationIn misaRiaSetMainServersInZoneConfigurationIn = new MisaRiaSetMainServersInZoneConfigurationIn();
        // Whatever array the container holds at call time is sent without being checked here.
        MisaRiaMainServerInZoneConfiguration[] misaRiaMainServerInZoneConfigurations = MisaRiaCommonProgrammingContainer.getInstance().getMisaRiaMainServersInZone();
        misaRiaSetMainServersInZoneConfigurationIn.setMisaRiaMainServerInZoneConfigurations(misaRiaMainServerInZoneConfigurations);
        MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.SET_MAIN_SERVERS_IN_ZONE);
        misaRiaMicroserviceTransmissionInput.setInput(misaRiaSetMainServersInZoneConfigurationIn);
        // The reply carries nothing used here; only a remote error matters, and it surfaces as
        // MisaRiaCommandExecutingException.
        sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
    }

    /**
     * Sends the main server name currently held in MisaRiaCommonProgrammingContainer to the child.
     */
    public void setMainServerName(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
        // Read from the container at call time, so whatever value it holds then is sent, null
        // included.
        String mainServerName = MisaRiaCommonProgrammingContainer.getInstance().getMainServerName();
        MisaRiaSetMainServerNameIn misaRiaSetMainServerNameIn = new MisaRiaSetMainServerNameIn();
        misaRiaSetMainServerNameIn.setMainServerName(mainServerName);
        MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.SET_MAIN_SERVER_NAME);
        misaRiaMicroserviceTransmissionInput.setInput(misaRiaSetMainServerNameIn);
        sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
    }

    /**
     * Sends START_SERVERS with the operation flag set; the reply is not used beyond the remote
     * error check. During startup it goes after the zone configuration and the main server name.
     */
    public void startServers(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
        MisaRiaStartServersIn misaRiaStartServersIn = new MisaRiaStartServersIn();
        misaRiaStartServersIn.setDoOperation(Boolean.TRUE);
        MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.START_SERVERS);
        misaRiaMicroserviceTransmissionInput.setInput(misaRiaStartServersIn);
        sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
    }

    /**
     * Asks a running microservice for its remotely available bean names and returns the set from
     * the reply. The reply output is cast to MisaRiaGetRemotelyBeanNamesOut, so a reply of another
     * type throws ClassCastException, which is not wrapped here.
     */
    public Set<String> getRemoteBeanNamesSetForMicroservice(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
        MisaRiaGetRemotelyBeanNamesIn misaRiaGetRemotelyBeanNamesIn = new MisaRiaGetRemotelyBeanNamesIn();
        misaRiaGetRemotelyBeanNamesIn.setDoOperation(Boolean.TRUE);
        MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.GET_REMOTELY_BEAN_NAMES);
        misaRiaMicroserviceTransmissionInput.setInput(misaRiaGetRemotelyBeanNamesIn);
        MisaRiaMicroserviceTransmissionOutput misaRiaMicroserviceTransmissionOutput = sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
        MisaRiaGetRemotelyBeanNamesOut misaRiaGetRemotelyBeanNamesOut = (MisaRiaGetRemotelyBeanNamesOut) misaRiaMicroserviceTransmissionOutput.getOutput();
        return misaRiaGetRemotelyBeanNamesOut.getRemoteBeanNamesSet();
    }

    /**
     * During startup this is sent only for NATIVE_JAVA and NATIVE_YML, after startServers; the
     * input carries only the constructor argument true.
     */
    public void startApplicationContainer(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
        MisaRiaStartApplicationContainerIn misaRiaStartApplicationContainerIn = new MisaRiaStartApplicationContainerIn(true);
        MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.START_APPLICATION_CONTAINER);
        misaRiaMicroserviceTransmissionInput.setInput(misaRiaStartApplicationContainerIn);
        sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
    }

    /**
     * During startup this is sent only for SERVLET_YML, in place of startApplicationContainer.
     */
    public void redirectSystemOutAndErr(String microserviceName, String localHostName, int transmissionPort, long waitForProcessStartResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
        MisaRiaRedirectSystemOutAndErrIn misaRiaRedirectSystemOutAndErrIn = new MisaRiaRedirectSystemOutAndErrIn();
        misaRiaRedirectSystemOutAndErrIn.setDoOperation(Boolean.TRUE);
        MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.REDIRECT_SYSTEM_OUT_AND_ERR);
        misaRiaMicroserviceTransmissionInput.setInput(misaRiaRedirectSystemOutAndErrIn);
        sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStartResponseTime, socketConnectionTimeout, printStream);
    }

    /**
     * transmissionPort comes before localHostName here, unlike the other command methods. When
     * nothing answers on the transmission port, only a message is printed and the method returns
     * normally, so stopping a microservice that is already down is not an error.
     */
    public void stopMicroservice(String microserviceName, int transmissionPort, String localHostName, long waitForProcessStopResponseTime, int socketConnectionTimeout, PrintStream printStream) throws MisaRiaCommandExecutingException {
        if (!MisaRiaMultiProcessManagerHelperUtil.isProcessAliveOnPort(localHostName, transmissionPort, printStream)) {
            printStream.println("microservice:" + microserviceName + " does not listen currently on transmission port:" + transmissionPort + " can not execute operation:" + MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.STOP_SERVERS_AND_SHUTDOWN_PROCESS);
            return;
        }
        MisaRiaStopServersAndShutdownProcessIn misaRiaStopServersAndShutdownProcessIn = new MisaRiaStopServersAndShutdownProcessIn();
        misaRiaStopServersAndShutdownProcessIn.setStopServersAndShutdownProcess(true);
        MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput = new MisaRiaMicroserviceTransmissionInput(MisaRiaMicroserviceTransmissionCommandInterpreterOperationType.STOP_SERVERS_AND_SHUTDOWN_PROCESS);
        misaRiaMicroserviceTransmissionInput.setInput(misaRiaStopServersAndShutdownProcessIn);
        // waitForProcessStopResponseTime is the timeout passed on for this exchange.
        sendCommandToTransmissionEntryPoint(misaRiaMicroserviceTransmissionInput, microserviceName, localHostName, transmissionPort, waitForProcessStopResponseTime, socketConnectionTimeout, printStream);
    }

    /**
     * Sends one command in a single request and reply exchange with the transmission port and
     * returns the reply. A reply flagged as a global error becomes
     * MisaRiaCommandExecutingException carrying the remote stack text. Any other failure, such as
     * a connection or serialization error, is wrapped in the same exception type.
     */
    private MisaRiaMicroserviceTransmissionOutput sendCommandToTransmissionEntryPoint(MisaRiaMicroserviceTransmissionInput misaRiaMicroserviceTransmissionInput, final String microserviceName, String address, Integer transmissionPort, long waitTimeout, int socketConnectionTimeout, final PrintStream printStream) throws MisaRiaCommandExecutingException {

        // The operation type's text, for example START_SERVERS, names the command in every message
        // and in the countdown runnable.
        final String commandName = misaRiaMicroserviceTransmissionInput.getMisaRiaMicroserviceTransmissionCommandInterpreterOperationType().toString();

        printStream.println("start sending command:" + commandName + " to microservice:" + microserviceName + " linked to address:" + address + " and port:" + transmissionPort);

        // Reports the time left to waitTimeout on its own thread while the call below blocks; the
        // finally block stops it on every path.
        MisaRiaInfoAboutTimeRemainingToTimeoutRunnable misaRiaInfoAboutTimeRemainingToTimeoutRunnable = new MisaRiaInfoAboutTimeRemainingToTimeoutRunnable(microserviceName, commandName, true, waitTimeout, printStream, misaRiaLogger);
        Thread infoAboutTimeRemainingToTimeoutThread = new Thread(misaRiaInfoAboutTimeRemainingToTimeoutRunnable);

        try {

            infoAboutTimeRemainingToTimeoutThread.start();

            // The call receives waitTimeout and socketConnectionTimeout along with two callbacks.
            // Each line passed to println is echoed with a prefix, for example output line from
            // microservice:orders during executing command:START_SERVERS:<line>.
            MisaRiaMicroserviceTransmissionOutput misaRiaMicroserviceTransmissionOutput = (MisaRiaMicroserviceTransmissionOutput) MisaRiaCommunicationProtocolUtil.sendAndReceiveObjectWithPrintStreamingAndOpeningClosingSocket(waitTimeout, address, transmissionPort, socketConnectionTimeout, misaRiaMicroserviceTransmissionInput, new PrintStreamFunction() {

                                                                                                                                                                                                                                                                                                                                                  @Override
                                                                                                                                                                                                                                                                                                                                                  public void println(String line) {
                                                                                                                                                                                                                                                                                                                                                      printStream.println("output line from microservice:" + microserviceName + " during executing command:" + commandName + ":" + line);
                                                                                                                                                                                                                                                                                                                                                  }
                                                                                                                                                                                                                                                                                                                                              }
                    , new SerializeDeserializeFunction() {

                        @Override
                        public byte[] serialize(Object input) throws SerializeDeserializeFunctionException {
                            try {
                                // Serializes with a null second argument, while the deserializer
                                // below passes an empty array; a MisaRiaSerializeException is
                                // wrapped to fit the callback's declared exception.
                                return misaRiaSerializer.serialize(input, null);
                            } catch (MisaRiaSerializeException e) {
                                throw new SerializeDeserializeFunctionException("an error occurred during serialize input caused by:", e);
                            }
                        }

                        @Override
                        public Object deserialize(byte[] outputAsByteArray) throws SerializeDeserializeFunctionException {
                            try {
                                return misaRiaSerializer.deserialize(outputAsByteArray, new Object[]{});
                            } catch (MisaRiaSerializeException e) {
                                throw new SerializeDeserializeFunctionException("an error occurred during deserialize input caused by:", e);
                            }
                        }
                    });

            // A reply that arrives but reports a remote failure becomes an exception here; the
            // catch below rethrows it unchanged rather than wrapping it again.
            if (misaRiaMicroserviceTransmissionOutput.isGlobalError()) {
                throw new MisaRiaCommandExecutingException("an error occurred during executing command:" + commandName + ". Remote exception details:" + misaRiaMicroserviceTransmissionOutput.getThrowableStackAsString());
            }

            printStream.println("successfully executed command:" + commandName + " on microservice:" + microserviceName);

            return misaRiaMicroserviceTransmissionOutput;
        } catch (MisaRiaCommandExecutingException e) {
            throw e;
        } catch (Throwable th) {
            throw new MisaRiaCommandExecutingException("an unexpected error occurred during executing command:" + commandName + " on microservice:" + microserviceName + " caused by:", th);
        } finally {
            // Runs on success and failure alike, so the countdown stops printing once the command
            // is over.
            if (misaRiaInfoAboutTimeRemainingToTimeoutRunnable != null) {
                misaRiaInfoAboutTimeRemainingToTimeoutRunnable.stop();
            }
            try {
                if (infoAboutTimeRemainingToTimeoutThread != null) {
                    infoAboutTimeRemainingToTimeoutThread.interrupt();
                }
            } catch (Throwable th) {
                misaRiaLogger.log(3, LogMode.ERROR, "an error occurred during stop thread caused by:", th);
            }
        }
    }

}
