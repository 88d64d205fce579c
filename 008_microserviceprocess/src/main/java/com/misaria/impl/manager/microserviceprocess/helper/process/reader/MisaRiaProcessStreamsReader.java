/*
 * Drains a child Process's standard output and error streams on two background threads, echoing
 * each line to a PrintStream with the stream type, microservice name and process id in front. The
 * constructor captures both streams, start() sets the shared volatile isStarted flag and launches
 * one thread per stream, and stop() clears the flag, then interrupts and stops both threads. Each
 * loop rechecks isStarted only between lines, so a thread blocked in readLine waits until a line
 * arrives, the stream ends or the thread is stopped. Reading both pipes keeps them from filling
 * and stalling the child.
 */
package com.misaria.impl.manager.microserviceprocess.helper.process.reader;

import com.misaria.impl.util.MisaRiaUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class MisaRiaProcessStreamsReader {

    private PrintStream printStream;
    private String microserviceName;
    private String processId;
    private Thread inputStreamThread;
    private Thread errorStreamThread;
    private InputStream processInputStream;
    private InputStream processErrorStream;
    /**
     * Shared between the caller and both reader threads; volatile so a change made by stop() is
     * seen at a loop's next check.
     */
    private volatile boolean isStarted = false;

    /**
     * Only labels output lines so standard and error output can be told apart in the one shared
     * PrintStream.
     */
    public enum StreamType {
        STANDARD, ERROR;
    }

    /**
     * The process must already be launched; only its two streams are kept, not the Process itself.
     */
    public MisaRiaProcessStreamsReader(Process process, String processId, String microserviceName, PrintStream printStream) {
        this.processInputStream = process.getInputStream();
        this.processErrorStream = process.getErrorStream();
        this.printStream = printStream;
        this.microserviceName = microserviceName;
        this.processId = processId;
    }

    public void start() {
        // Set before the threads start so their first loop check passes; set afterwards, a fast
        // thread could see false and end at once.
        isStarted = true;
        // Each stream has its own try, so a failure starting the standard reader still lets the
        // error reader start; failures are printed, never thrown.
        try {
            inputStreamThread = createNewThread(processInputStream, StreamType.STANDARD);
            inputStreamThread.start();
            printStream.println("input stream reader for microservice:" + microserviceName + ", process id:" + processId + " correctly initialized");
        } catch (Throwable th) {
            printStream.println("an error occurred during initializing input stream reader for microservice:" + microserviceName + ", process id:" + processId);
            th.printStackTrace(printStream);
        }
        try {
            errorStreamThread = createNewThread(processErrorStream, StreamType.ERROR);
            errorStreamThread.start();
            printStream.println("error stream reader for microservice:" + microserviceName + ", process id:" + processId + " correctly initialized");
        } catch (Throwable th) {
            printStream.println("an error occurred during initializing error stream reader for microservice:" + microserviceName + ", process id:" + processId);
            th.printStackTrace(printStream);
        }
    }

    /**
     * Logs to the given ps, not the constructor's printStream. The null checks cover stop()
     * without start() or after a thread failed to be created.
     */
    public void stop(PrintStream ps) {
        isStarted = false;
        ps.println("stopping stream readers for microservice:" + microserviceName + ", process id:" + processId);
        try {
            if (inputStreamThread != null) {
                inputStreamThread.interrupt();
                // A plain InputStream read does not react to interrupt, so the interrupt alone may
                // leave a thread blocked in readLine.
                inputStreamThread.stop();
            }
        } catch (Throwable th) {
            ps.println("an error occurred during stopping input stream read thread for microservice:" + microserviceName + ", process id:" + processId + ", "
                    + MisaRiaUtil.getHighestMessageFromThrowable(th));
        }
        try {
            if (errorStreamThread != null) {
                errorStreamThread.interrupt();
                errorStreamThread.stop();
            }
        } catch (Throwable th) {
            ps.println("an error occurred during stopping error stream read thread for microservice:" + microserviceName + ", process id:" + processId + ", "
                    + MisaRiaUtil.getHighestMessageFromThrowable(th));
        }
        ps.println("stream readers for microservice:" + microserviceName + ", process id:" + processId + " correctly stopped");
    }

    /**
     * Builds the reader thread but does not start it; start() does that. The thread closes over
     * the stream, its type and the shared isStarted flag.
     */
    private Thread createNewThread(InputStream inputStream, StreamType streamType) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // No charset is given, so bytes are decoded with the platform default.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                // Checked once per line: after stop(), a thread leaves the loop only once its
                // current readLine returns.
                while (isStarted) {
                    try {
                        // A null line (end of stream) ends the loop. An IOException is printed
                        // with its stack trace and ends the loop.
                        String tempString = bufferedReader.readLine();
                        if (tempString != null) {
                            printStream.println("stream type:" + streamType + ", information from microservice:" + microserviceName + ", process id:" + processId + ":"
                                    + tempString);
                        } else {
                            break;
                        }
                    } catch (IOException e) {
                        printStream.println("stream type:" + streamType + ", an error occurred during reading information from process:" + microserviceName
                                + ", process id:" + processId);
                        e.printStackTrace(printStream);
                        break;
                    }
                }
            }
        });
    }

}
