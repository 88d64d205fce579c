/*
 * Creates its log directories up front and then hands out print streams: one stream opened at
 * construction and kept for the whole run, and fresh timestamped files on demand in two
 * directories. The constructor must succeed before any getter is used, since every field is final
 * and set there. close only ends the shared stream, while each new stream belongs to its caller.
 * Every stream appends, flushes automatically and writes UTF-8, so a restart keeps the earlier
 * content of a file.
 */
package com.misaria.printstream.strategy.manager.main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Where the main server writes what its microservice and technical processes do: one long-lived
 * stream, shared by all processes, that their standard output and error are copied into, and a
 * new file per run of a keeper (processes started again after they stopped outside the main
 * server, restarts after memory errors). Files are opened in append mode.
 */
public class MisaRiaMainServerPrintStreamManageStrategy {

    private final File processStartLogDirectory;
    private final File memoryErrorRestartLogDirectory;
    private final PrintStream allProcessSystemOutPrintStream;

    /**
     * @param allProcessSystemOutFilePath the file the processes' output goes to
     * @param processStartLogPath the directory of the OS process keeper's start logs
     * @param memoryErrorRestartLogPath the directory of the memory error keeper's restart logs
     */
    public MisaRiaMainServerPrintStreamManageStrategy(String allProcessSystemOutFilePath, String processStartLogPath,
                                                      String memoryErrorRestartLogPath) throws IOException {
        // Directories are made before any file is opened, so a missing or unwritable log tree
        // fails here with an IOException rather than on first use.
        this.processStartLogDirectory = createDirectory(new File(processStartLogPath));
        this.memoryErrorRestartLogDirectory = createDirectory(new File(memoryErrorRestartLogPath));
        // getAbsoluteFile makes getParentFile non-null even for a bare name: "out.log" resolves
        // against the working directory, and that directory is the parent created next.
        File allProcessSystemOutFile = new File(allProcessSystemOutFilePath).getAbsoluteFile();
        createDirectory(allProcessSystemOutFile.getParentFile());
        this.allProcessSystemOutPrintStream = openPrintStream(allProcessSystemOutFile);
    }

    /**
     * The shared stream; callers must not close it.
     */
    public PrintStream getAllProcessSystemOutPrintStream() {
        return allProcessSystemOutPrintStream;
    }

    /**
     * A new stream on process_start_&lt;time&gt;.log; the caller closes it.
     */
    public PrintStream getNewProcessStartPrintStream() {
        return openPrintStream(newLogFile(processStartLogDirectory, "process_start_"));
    }

    /**
     * A new stream on memory_error_restart_&lt;time&gt;.log; the caller closes it.
     */
    public PrintStream getNewMemoryErrorRestartPrintStream() {
        return openPrintStream(newLogFile(memoryErrorRestartLogDirectory, "memory_error_restart_"));
    }

    /**
     * Closes the shared stream when the main server stops.
     */
    public void close() {
        allProcessSystemOutPrintStream.close();
    }

    private static File newLogFile(File directory, String prefix) {
        // Millisecond precision; two calls in the same millisecond yield the same name and,
        // because files open in append mode, share one file.
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());
        return new File(directory, prefix + time + ".log");
    }

    private static PrintStream openPrintStream(File file) {
        try {
            return new PrintStream(new FileOutputStream(file, true), true, StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            // Unchecked so the getters need no throws clause; the constructor can therefore fail
            // with this as well as with IOException.
            throw new UncheckedIOException("can not open log file:" + file.getAbsolutePath(), e);
        }
    }

    private static File createDirectory(File directory) throws IOException {
        // The second isDirectory covers another thread or process creating the directory between
        // the checks; a path that exists as a plain file fails all three tests and throws.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("can not create log directory:" + directory.getAbsolutePath());
        }
        return directory;
    }
}
