/*
 * Checked exception thrown by the summary printing helpers, carrying a message and optionally the
 * wrapped cause.
 */
package com.misaria.impl.util.summary.exception;

public class MisaRiaSummaryUtilException extends Exception {

    public MisaRiaSummaryUtilException(String message) {
        super(message);
    }

    public MisaRiaSummaryUtilException(String message, Throwable cause) {
        super(message, cause);
    }
}
