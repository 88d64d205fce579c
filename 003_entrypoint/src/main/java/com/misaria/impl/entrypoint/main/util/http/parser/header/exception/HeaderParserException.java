/*
 * Checked exception carrying only a message, thrown when header parsing fails.
 */
package com.misaria.impl.entrypoint.main.util.http.parser.header.exception;

public class HeaderParserException extends Exception {

    public HeaderParserException(String message) {
        super(message);
    }

}
