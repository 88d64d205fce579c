package com.misaria.impl.logger.formatter.impl.external;

import com.misaria.impl.logger.formatter.MisaRiaLogFormatter;
import com.misaria.impl.logger.property.MisaRiaLogProperty;

public class MisaRiaExternalFormatterImpl implements MisaRiaLogFormatter {

    /**
     * Leaves out time, class, level, thread and throwable. The log4j loggers using it name the
     * logger after the class and pass the throwable separately. Example: "MESSAGE ID:0 METHOD:run
     * LINE:42 LOG:started".
     */
    @Override
    public String format(MisaRiaLogProperty record) {
        StringBuilder messageBuffer = new StringBuilder();
        messageBuffer.append("MESSAGE ID:");
        messageBuffer.append(record.getMessageId());
        // Session and request IDs appear only when set.
        if (record.getSessionId() != null) {
            messageBuffer.append(" SESSION ID:");
            messageBuffer.append(record.getSessionId());
        }
        if (record.getRequestId() != null) {
            messageBuffer.append(" REQUEST ID:");
            messageBuffer.append(record.getRequestId());
        }
        messageBuffer.append(" METHOD:");
        messageBuffer.append(record.getSourceMethodName());
        messageBuffer.append(" LINE:");
        messageBuffer.append(record.getLineNumber());
        messageBuffer.append(" LOG:");
        messageBuffer.append(record.getMessage());
        return messageBuffer.toString();
    }
}
