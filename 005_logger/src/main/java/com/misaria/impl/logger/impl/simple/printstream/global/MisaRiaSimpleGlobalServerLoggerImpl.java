/*
 * Gives the server one shared logger whose file name joins jlupinnextserver_running_log, a
 * creation timestamp and the txt extension. The eager static instance uses INFO.
 * initializeWithLogMode closes the old instance's stream before constructing its replacement, and
 * getInstance returns whichever instance was assigned last. Unlike the application logger, the
 * folder does not depend on any microservice name.
 */
package com.misaria.impl.logger.impl.simple.printstream.global;

import com.misaria.impl.logger.impl.simple.base.MisaRiaSimpleAbstractBaseLogger;
import com.misaria.impl.util.ThreadSafeDateFormat;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

/**
 * Server-wide logger writing to a timestamped file under logs/server/main/run.
 */
public class MisaRiaSimpleGlobalServerLoggerImpl extends MisaRiaSimpleAbstractBaseLogger {

    private PrintStream printStream;
    private String filenameLog = "jlupinnextserver_running_log";
    private String filenameLogExt = "txt";
    private static MisaRiaSimpleGlobalServerLoggerImpl instance = new MisaRiaSimpleGlobalServerLoggerImpl();

    public static void initializeWithLogMode(LogMode logMode) {
        if (instance != null) {
            instance.afterLog();
        }
        instance = new MisaRiaSimpleGlobalServerLoggerImpl(logMode);
    }

    public static MisaRiaSimpleGlobalServerLoggerImpl getInstance() {
        return instance;
    }

    protected MisaRiaSimpleGlobalServerLoggerImpl() {
        // default log level is INFO
        this(LogMode.INFO);
    }

    protected MisaRiaSimpleGlobalServerLoggerImpl(LogMode logMode) {
        super(logMode);
        try {
            File file = new File("");
            file = new File(file.getCanonicalPath());
            // This non-canonical string is kept and reused when building the file name. It starts
            // from the parent of the working directory.
            String directoryPath = file.getParent() + SYSTEM_FILE_SEP + "logs" + SYSTEM_FILE_SEP + "server" + SYSTEM_FILE_SEP + "main"
                    + SYSTEM_FILE_SEP + "run";
            file = new File(directoryPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            String dateTime = ThreadSafeDateFormat.format(new Date(), "yyyy_MM_dd_HH_mm_ss");
            OutputStream out = new java.io.BufferedOutputStream(
                    new java.io.FileOutputStream(new File(directoryPath + SYSTEM_FILE_SEP + filenameLog + "_" + dateTime + "." + filenameLogExt)));
            printStream = new PrintStream(out);
        } catch (Throwable th) {
            throw new RuntimeException("main running logger for MISARIA NEXT SERVER can not be created caused by:", th);
        }
    }

    @Override
    protected void logByProperWayInternal(String logLine) {
        // Each line is flushed immediately, so the buffered file stays current even if afterLog is
        // never called.
        printStream.println(logLine);
        printStream.flush();
    }

    @Override
    public void afterLog() {
        // The closed PrintStream stays referenced, so later logging through this instance goes to
        // a closed stream. Use initializeWithLogMode to get a working logger.
        printStream.close();
    }
}
