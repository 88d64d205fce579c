/*
 * Formats log records for standard error as the bare message followed by CRLF, with no time or
 * level.
 */
package com.misaria.impl.util.formatter;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.constants.MisaRiaConstants;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Standard error out formatter implementation for MisaRia.
 *
 * @see java.util.logging.Formatter
 */
public class MisaRiaStdErrFormatterImpl extends Formatter {

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(LogRecord record) {
        // A null message, an empty message or one equal to MisaRiaConstants.SYSTEM_FILE_SEP
        // produces an empty string, so nothing visible is written for it.
        if (record.getMessage() != null && record.getMessage().length() > 0 && !record.getMessage().equals(MisaRiaConstants.SYSTEM_FILE_SEP)) {
            try {
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(record.getMessage());
                // CRLF is appended explicitly, so line endings are the same on every platform.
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
