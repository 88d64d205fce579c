/*
 * Formats log records for standard output as one CRLF-terminated line. The line holds the current
 * time, level, thread id, a caller's class, line and method taken from the stack, and the message.
 * Blank messages and the separator constant are dropped, and any failure is turned into an error
 * text instead of propagating.
 */
package com.misaria.impl.util.formatter;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.ThreadSafeDateFormat;
import com.misaria.impl.util.constants.MisaRiaConstants;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Standard out formatter implementation for MisaRia.
 *
 * @see java.util.logging.Formatter
 */
public class MisaRiaStdOutFormatterImpl extends Formatter {

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(LogRecord record) {
        // A null message, an empty message or one equal to SYSTEM_FILE_SEP returns an empty
        // string.
        if (record.getMessage() != null && record.getMessage().length() > 0 && !record.getMessage().equals(MisaRiaConstants.SYSTEM_FILE_SEP)) {
            try {
                // The time is taken now, not from the record's timestamp.
                String dateTime = ThreadSafeDateFormat.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append("[");
                messageBuilder.append(dateTime);
                messageBuilder.append("] LEVEL:");
                messageBuilder.append(record.getLevel()).append(" THREAD_ID:");
                messageBuilder.append(record.getThreadID()).append(" CLASS:");
                // Reads the stack at a fixed depth of 16; a shallower stack throws
                // ArrayIndexOutOfBoundsException, which the catch below turns into the error text.
                final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                messageBuilder.append(stackTraceElements[16].getClassName());
                messageBuilder.append(" LINE:");
                messageBuilder.append(stackTraceElements[16].getLineNumber());
                messageBuilder.append(" METHOD:");
                messageBuilder.append(stackTraceElements[16].getMethodName());
                messageBuilder.append(" LOG:");
                messageBuilder.append(record.getMessage());
                messageBuilder.append("\r\n");
                return messageBuilder.toString();
            } catch (Throwable ex) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("an unexpected error occurred during get information from record caused by:");
                stringBuilder.append(MisaRiaUtil.getStringFromThrowable(ex));
                stringBuilder.append("\r\n");
                stringBuilder.append(" original log record is:");
                stringBuilder.append(record.getMessage());
                stringBuilder.append("\r\n");
                return stringBuilder.toString();
            }
        } else {
            return "";
        }
    }
}
