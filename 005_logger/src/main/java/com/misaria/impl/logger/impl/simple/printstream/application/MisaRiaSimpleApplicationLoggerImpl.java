/*
 * Keeps one process-wide logger that writes each line to a new text file in
 * logs/server/local/<microservice name>/run, under the parent of the working directory. The shared
 * instance starts at INFO when the class loads. initializeWithLogMode closes the current
 * instance's stream before building the replacement, so anyone still holding the old reference
 * holds a closed stream. Lines pass through a buffered file stream and are flushed one at a time.
 */
package com.misaria.impl.logger.impl.simple.printstream.application;

import com.misaria.impl.logger.impl.simple.base.MisaRiaSimpleAbstractBaseLogger;
import com.misaria.impl.util.ThreadSafeDateFormat;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;

public class MisaRiaSimpleApplicationLoggerImpl extends MisaRiaSimpleAbstractBaseLogger {

    private String filenameLog = "running_log";
    private String filenameLogExt = "txt";
    private PrintStream printStream = null;
    /**
     * This is built during class initialization, so a constructor failure here surfaces as an
     * ExceptionInInitializerError.
     */
    private static MisaRiaSimpleApplicationLoggerImpl instance = new MisaRiaSimpleApplicationLoggerImpl();

    public static void initializeWithLogMode(LogMode logMode) {
        if (instance != null) {
            instance.afterLog();
        }
        instance = new MisaRiaSimpleApplicationLoggerImpl(logMode);
    }

    public static MisaRiaSimpleApplicationLoggerImpl getInstance() {
        return instance;
    }

    protected MisaRiaSimpleApplicationLoggerImpl() {
        this(LogMode.INFO);
    }

    protected MisaRiaSimpleApplicationLoggerImpl(LogMode logMode) {
        super(logMode);

        String applicationName = MisaRiaSystemContainer.getInstance().getMicroserviceName();
        try {
            // The canonical path of an empty path is the working directory, and its parent is the
            // root of the logs tree.
            File file = new File("");
            file = new File(file.getCanonicalPath());
            file = new File(file.getParent() + SYSTEM_FILE_SEP + "logs" + SYSTEM_FILE_SEP + "server" + SYSTEM_FILE_SEP
                    + "local" + SYSTEM_FILE_SEP + applicationName + SYSTEM_FILE_SEP + "run");
            if (!file.exists()) {
                file.mkdirs();
            }
            String directoryPath = file.getCanonicalPath();
            // The timestamp has one-second resolution, giving names such as
            // running_log_<yyyy_MM_dd_HH_mm_ss>.txt, so loggers created in different seconds write
            // to different files.
            String dateTime = ThreadSafeDateFormat.format(new Date(), "yyyy_MM_dd_HH_mm_ss");
            OutputStream out = new java.io.BufferedOutputStream(
                    new java.io.FileOutputStream(new File(directoryPath + SYSTEM_FILE_SEP + filenameLog + "_" + dateTime + "." + filenameLogExt)));
            printStream = new PrintStream(out);
        } catch (Throwable th) {
            throw new RuntimeException("running logger for application:" + applicationName + " can not be created caused by:", th);
        }
    }

    @Override
    protected void logByProperWayInternal(String logLine) {
        // Flushing after each line pushes it through the BufferedOutputStream at once, so output
        // is not held back until close.
        printStream.println(logLine);
        printStream.flush();
    }

    @Override
    public void afterLog() {
        printStream.close();
    }
}
