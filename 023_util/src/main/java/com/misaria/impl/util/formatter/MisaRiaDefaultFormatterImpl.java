package com.misaria.impl.util.formatter;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Default formatter implementation for MisaRia.
 *
 * @see java.util.logging.Formatter
 */
public class MisaRiaDefaultFormatterImpl extends Formatter {

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(LogRecord record) {
        // Returns the raw message with no line ending and no parameter substitution.
        return record.getMessage();
    }
}
