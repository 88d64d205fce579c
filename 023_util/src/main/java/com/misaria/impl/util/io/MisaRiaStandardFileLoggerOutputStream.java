/*
 * Collects written bytes in the inherited buffer and, on each flush, turns the accumulated text
 * into one record of a java.util.logging logger whose only output is a size-rotated FileHandler.
 * When this stream is wrapped by a PrintStream, each flushed chunk becomes one log entry, and
 * whitespace-only chunks are dropped. A fair lock serialises flushes, and close flushes any
 * remaining text before closing the file handler.
 */
package com.misaria.impl.util.io;

import com.misaria.impl.util.constants.MisaRiaConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MisaRiaStandardFileLoggerOutputStream extends ByteArrayOutputStream
{
    private Logger logger;
    private final Lock lock;
    private String lineSeparator =  MisaRiaConstants.SYSTEM_LINE_SEP;
    private FileHandler fileHandler;

    public MisaRiaStandardFileLoggerOutputStream(final String pathWithFileNameToLog,
                                                final int fileSizeInMB,
                                                final int maxFilesAmount,
                                                final String loggerName,
                                                final Formatter formatter)
    {
        initialize(pathWithFileNameToLog, fileSizeInMB, maxFilesAmount, loggerName, formatter);
        lock = new ReentrantLock(true);
    }

    private void initialize(final String logPath,
                            final int fileSizeInMB,
                            final int maxFilesAmount,
                            final String loggerName,
                            final Formatter formatter)
    {
        try
        {
            // The size limit is in bytes, e.g. fileSizeInMB 5 gives 5242880 per file. Files rotate
            // across maxFilesAmount files and append to existing ones.
            fileHandler = new FileHandler(logPath, fileSizeInMB * 1024 * 1024, maxFilesAmount, true);
            fileHandler.setLevel(Level.ALL);
            fileHandler.setFormatter(formatter);
            // Loggers are shared by name, so two instances with the same loggerName attach both
            // handlers to one logger, and each record reaches both files.
            logger = Logger.getLogger(loggerName);
            // Keeps records away from parent handlers such as the root console handler, so they
            // reach only the file.
            logger.setUseParentHandlers(false);
            logger.addHandler(fileHandler);
            logger.setLevel(Level.ALL);
        }
        catch (Throwable e)
        {
            throw new IllegalStateException("unexpected exception occurred during creating " +
                    "MisaRiaStandardFileLoggerOutputStream caused by:", e);
        }
    }

    @Override
    public void flush() throws IOException
    {
        lock.lock();
        try
        {
            if (buf.length > 0)
            {
                String line = super.toString();
                // Chunks holding only a line break, nothing or a single space are discarded
                // without a log entry.
                if (line.equals("\r\n") || line.equals(lineSeparator) || line.equals("") || line.equals(" "))
                    super.reset();
                else
                {
                    // Logged at Level.ALL, which both the logger and the handler accept because
                    // their levels were set to ALL during initialisation.
                    logger.log(Level.ALL, line);
                    super.reset();
                }
            }
        }
        catch (Throwable e)
        {
            // logging failures are ignored
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void close() throws IOException
    {
        // Flushing first writes any text still buffered to the log before the handler closes its
        // file.
        flush();
        super.close();
        if (fileHandler != null)
            fileHandler.close();
    }
}
