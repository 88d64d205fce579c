/*
 * Tees bytes: each goes straight to the wrapped stream while a buffer collects the current line,
 * and a newline hands the buffered text to a file handler as one record stamped with its time.
 * write, flush and close share one monitor, so lines written from different threads never mix in
 * the buffer. close publishes any unfinished line and closes the handler but only flushes the
 * wrapped stream, which stays open.
 */
package com.misaria.starter.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * What the main server prints while it starts and stops: every byte goes to the given stream
 * (standard output) and every line also to the INITIALIZING_LOGGER files through a
 * java.util.logging file handler (pattern name_%g.ext, rotated at fileSizeInMB, maxFiles files).
 */
public class MisaRiaMainServerInitializingOutputStream extends OutputStream {

    private final PrintStream out;
    private final FileHandler fileHandler;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public MisaRiaMainServerInitializingOutputStream(PrintStream out, String filePattern, int fileSizeInMB, int maxFiles)
            throws IOException {
        this.out = out;
        // Long arithmetic avoids int overflow: 10 MB gives 10485760 bytes, while 4096 MB gives
        // 4294967296, which is capped to 2147483647.
        int limitInBytes = (int) Math.min(Integer.MAX_VALUE, fileSizeInMB * 1024L * 1024L);
        // The count is kept at least 1, since FileHandler rejects a count below one; true appends
        // to existing files instead of truncating them.
        this.fileHandler = new FileHandler(filePattern, limitInBytes, Math.max(1, maxFiles), true);
        this.fileHandler.setEncoding(StandardCharsets.UTF_8.name());
        this.fileHandler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))
                        + " " + record.getMessage() + System.lineSeparator();
            }
        });
    }

    @Override
    public synchronized void write(int b) {
        out.write(b);
        // Carriage returns are dropped so "ok\r\n" publishes "ok"; bytes are decoded as UTF-8 only
        // once a line is whole, so a multi-byte character split across writes still decodes
        // correctly.
        if (b == '\n') {
            publishLine();
        } else if (b != '\r') {
            line.write(b);
        }
    }

    @Override
    public synchronized void flush() {
        out.flush();
    }

    @Override
    public synchronized void close() {
        if (line.size() > 0) {
            publishLine();
        }
        out.flush();
        fileHandler.close();
    }

    private void publishLine() {
        fileHandler.publish(new LogRecord(Level.INFO, line.toString(StandardCharsets.UTF_8)));
        line.reset();
    }
}
