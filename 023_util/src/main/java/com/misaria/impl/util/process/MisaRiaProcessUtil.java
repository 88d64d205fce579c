package com.misaria.impl.util.process;

import com.misaria.impl.util.constants.MisaRiaConstants;
import com.misaria.impl.util.file.MisaRiaFileUtil;
import com.misaria.impl.util.process.exception.MisaRiaProcessUtilException;
import com.misaria.impl.util.process.output.MisaRiaProcessOutput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Util class used for executing Operation System processes
 */
public class MisaRiaProcessUtil {

    /**
     * constructs fully disabled instance of MisaRiaProcessUtil for protection against
     * instantiating
     */
    private MisaRiaProcessUtil() {
    }

    /**
     * executes inner os process with given command
     * waits for output from process specified amount of time
     * and then closes all opened streams to return process output and
     * process itself as MisaRiaProcessOutput object. if during operation any
     * unexpected error occurs throws MisaRiaProcessUtilException with
     * detailed information about occurred error
     *
     * @param command                      command for executing os process
     * @param waitMaxTimeInMillisForInputStream max time to wait for data from process specified in milliseconds
     * @return process and its output
     * @throws MisaRiaProcessUtilException if unexpected error occurs
     */
    public static MisaRiaProcessOutput executeInnerOSProcessAndCloseOpenedStreams(String command, final int waitMaxTimeInMillisForInputStream) throws MisaRiaProcessUtilException {
        try {
            Runtime rt = Runtime.getRuntime();
            // Runtime.exec splits the command on whitespace itself; no working directory is set,
            // so the process runs in the current one.
            final Process process = rt.exec(command);
            MisaRiaProcessOutput misaRiaProcessOutput = new MisaRiaProcessOutput();
            misaRiaProcessOutput.setProcess(process);

            // Capacity one is enough: the reader adds a single token, and only after reaching end
            // of stream, which ends the wait below early.
            final BlockingQueue<Integer> standardBlockingQueue = new ArrayBlockingQueue<Integer>(1);
            final StringBuilder stringBuilder = new StringBuilder();

            Thread processStandardInputStreamReaderThread = new Thread() {

                public void run() {
                    BufferedReader bufferedReader = null;
                    try {
                        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        boolean firstLine = true;
                        while ((line = bufferedReader.readLine()) != null) {
                            // A separator is added before every line but the first, so
                            // the output never ends with a trailing \r\n.
                            synchronized (stringBuilder) {
                                if (!firstLine) {
                                    stringBuilder.append("\r\n");
                                }
                                firstLine = false;
                                stringBuilder.append(line);
                            }
                        }
                        standardBlockingQueue.add(1);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            };
            processStandardInputStreamReaderThread.start();
            try {
                // Waits at most the given time and returns early once the reader hits end of
                // stream. A timeout is not reported; whatever was read so far is returned.
                standardBlockingQueue.poll(waitMaxTimeInMillisForInputStream, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                // The reader is interrupted whether it finished or not; the output below is the
                // builder's content at this moment.
                processStandardInputStreamReaderThread.interrupt();
            } catch (Exception e) {

            }
            synchronized (stringBuilder) {
                misaRiaProcessOutput.setOutput(stringBuilder.toString());
            }

            return misaRiaProcessOutput;
        } catch (Throwable e) {
            // Catches Throwable, so errors as well as exceptions reach the caller wrapped with the
            // command text.
            throw new MisaRiaProcessUtilException("can not execute command:" + command + " caused by:", e);
        }
    }

    /**
     * executes outer process and waiting defined amount of time
     * for response from outer process. If there is more of time waiting for output from outer
     * process then defined response wait time during execution outer process then process
     * and its streams becomes unavailable and cannot be used and process as it is
     * and its output is returned as MisaRiaProcessOutput object.
     * Useful only in cases when in command we execute some process and this process
     * should leave alone, another words: we should only run this process but do not
     * interested in how it finished. This can be useful for example if we want to ran OS
     * application which will ran Java application, else this method should be not used.
     *
     * @param command                       command to execute
     * @param processDirectoryPath          directory of the process to run
     * @param waitTimeInMillisForInputStream remaining maximum time waiting in milliseconds for output
     *                                      from process during process executing
     * @param printStream                   printStream where exception cause by process output reader if any occur
     *                                      will be printed
     * @return MisaRiaProcessOutput with output and process itself
     * @throws MisaRiaProcessUtilException if unexpected error occurs
     */
    public static MisaRiaProcessOutput executeOuterProcessAndLeaveOpenedStreams(String command, String processDirectoryPath, int waitTimeInMillisForInputStream, final PrintStream printStream) throws MisaRiaProcessUtilException {
        try {
            // Rejected here before splitting; the first catch below rethrows it unchanged instead
            // of wrapping it.
            if (command == null || command.equals("")) {
                throw new MisaRiaProcessUtilException("command must be not null");
            }
            MisaRiaProcessOutput misaRiaProcessOutput = new MisaRiaProcessOutput();
            // Splitting on single spaces means no argument can contain a space. Example: directory
            // "/opt/app" and command "start.sh -x" give "/opt/app" + SYSTEM_FILE_SEP + "start.sh"
            // and "-x".
            String[] args = command.split(" ");
            args[0] = processDirectoryPath + MisaRiaConstants.SYSTEM_FILE_SEP + args[0];
            final BlockingQueue<Integer> standardBlockingQueue = new ArrayBlockingQueue<Integer>(1);
            final StringBuilder stringBuilder = new StringBuilder();

            ProcessBuilder builder = new ProcessBuilder(args);
            builder.directory(MisaRiaFileUtil.getFileFromPath(processDirectoryPath));
            // Standard error is merged into standard output, so one reader drains both and error
            // text appears in the returned output.
            builder.redirectErrorStream(true);
            final Process process = builder.start();
            misaRiaProcessOutput.setProcess(process);
            Thread processStandardInputStreamReaderThread = new Thread() {

                public void run() {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    try {
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            synchronized (stringBuilder) {
                                stringBuilder.append(line);
                                // Every line gets a separator here; the last one is removed after the
                                // wait.
                                stringBuilder.append("\r\n");
                            }
                        }
                        standardBlockingQueue.add(1);
                    } catch (Throwable e) {
                        // Read errors go to the caller's stream, while close errors below go to
                        // standard error.
                        e.printStackTrace(printStream);
                    } finally {
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            };
            processStandardInputStreamReaderThread.start();
            try {
                // An interrupt of the waiting thread is ignored and treated as the end of the
                // wait.
                standardBlockingQueue.poll(waitTimeInMillisForInputStream, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {

            }
            try {
                // The process is left running and its streams are not closed; it stays reachable
                // through the returned output object.
                processStandardInputStreamReaderThread.interrupt();
            } catch (Exception e) {

            }
            // Removes only the last separator. Example: "a\r\nb\r\n" becomes "a\r\nb"; empty
            // output stays empty.
            synchronized (stringBuilder) {
                int lastOfRN = stringBuilder.lastIndexOf("\r\n");
                if (lastOfRN != -1) {
                    stringBuilder.delete(lastOfRN, lastOfRN + "\r\n".length());
                }
                misaRiaProcessOutput.setOutput(stringBuilder.toString());
            }

            return misaRiaProcessOutput;
        } catch (MisaRiaProcessUtilException e) {
            throw e;
        } catch (Exception e) {
            throw new MisaRiaProcessUtilException("can not execute command:" + command + " caused by:", e);
        }
    }

}
