/*
 * Builds a self-contained line: a timestamp, then class, message id, optional session and request
 * ids, level, thread id, method, line and message. When a throwable is present, its text follows
 * on the next line.
 */
package com.misaria.impl.logger.formatter.impl.simple;

import com.misaria.impl.logger.formatter.MisaRiaLogFormatter;
import com.misaria.impl.logger.property.MisaRiaLogProperty;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.ThreadSafeDateFormat;

import java.util.Date;

public class MisaRiaSimpleLoggerFormatterImpl implements MisaRiaLogFormatter {

    @Override
    public String format(MisaRiaLogProperty record) {
        // The time is taken when format runs, not when the log call was made, and the pattern is
        // passed on each call.
        String dateTime = ThreadSafeDateFormat.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        StringBuilder messageBuffer = new StringBuilder();
        messageBuffer.append("[" + dateTime + "]");
        messageBuffer.append(" CLASS:" + record.getSourceClassName());
        messageBuffer.append(" MESSAGE ID:" + record.getMessageId());
        messageBuffer.append(record.getSessionId() == null ? "" : " SESSION ID:" + record.getSessionId());
        messageBuffer.append(record.getRequestId() == null ? "" : " REQUEST ID:" + record.getRequestId());
        messageBuffer.append(" LEVEL:" + record.getLevel());
        messageBuffer.append(" THREAD:" + record.getThreadId());
        messageBuffer.append(" METHOD:" + record.getSourceMethodName());
        messageBuffer.append(" LINE:" + record.getLineNumber());
        messageBuffer.append(" LOG:" + record.getMessage());
        // The throwable text goes after a platform line separator, so a record with an exception
        // spans several lines.
        if (record.getThrown() != null) {
            messageBuffer.append(System.lineSeparator() + MisaRiaUtil.getStringFromThrowable(record.getThrown()));
        }
        return messageBuffer.toString();
    }
}
