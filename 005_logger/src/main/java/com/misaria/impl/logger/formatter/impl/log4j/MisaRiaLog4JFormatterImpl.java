/*
 * Builds one log line from a log property by appending labelled fields in a fixed order: message
 * id, then session id and request id when present, then method, line number and message, each
 * after a single space.
 */
package com.misaria.impl.logger.formatter.impl.log4j;

import com.misaria.impl.logger.formatter.MisaRiaLogFormatter;
import com.misaria.impl.logger.property.MisaRiaLogProperty;

public class MisaRiaLog4JFormatterImpl implements MisaRiaLogFormatter{

    @Override
    public String format(MisaRiaLogProperty record)
    {

        StringBuilder messageBuffer=new StringBuilder();

        messageBuffer.append("MESSAGE ID:");
        messageBuffer.append(record.getMessageId());

        // A null session or request id drops its label as well as its value, so a record with
        // neither gives a line such as MESSAGE ID:7 METHOD:run LINE:12 LOG:started.
        if (record.getSessionId()!=null)
        {
            messageBuffer.append(" SESSION ID:");
            messageBuffer.append(record.getSessionId());
        }

        if (record.getRequestId()!=null)
        {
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
