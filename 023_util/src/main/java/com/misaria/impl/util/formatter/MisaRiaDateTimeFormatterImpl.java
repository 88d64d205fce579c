/*
 * Formats each log record as its message prefixed by the current time in brackets, ending with
 * CRLF.
 */
package com.misaria.impl.util.formatter;

import com.misaria.impl.util.ThreadSafeDateFormat;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Custom formatter implementation for MisaRia.
 *
 * @see java.util.logging.Formatter
 */
public class MisaRiaDateTimeFormatterImpl extends Formatter {

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(LogRecord record) {
        // Uses the time of formatting, not the record's own timestamp.
        String dateTime = ThreadSafeDateFormat.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        return "[" + dateTime + "]" + record.getMessage() + "\r\n";
    }
}
