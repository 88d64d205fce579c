/*
 * Chooses a response MIME type from an Accept header value. It creates a fresh instance of the
 * given strategy class, parses the header with it, and lets that same instance pick among the
 * supported types.
 */
package com.misaria.impl.entrypoint.main.util.http.parser.header.accept;

import com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy.AcceptHeaderParserStrategy;
import com.misaria.impl.entrypoint.main.util.http.parser.header.exception.HeaderParserException;
import com.misaria.impl.util.http.MisaRiaMimeType;

public class AcceptHeaderParser {

    public static MisaRiaMimeType bestMimeType(Class<? extends AcceptHeaderParserStrategy> strategyClass, String acceptHeaderValue, MisaRiaMimeType[] supportedMimeTypes) throws HeaderParserException {
        try {
            // newInstance needs an accessible no-argument constructor. If instantiation fails, the
            // method returns null, the same value a strategy returns when nothing matches.
            AcceptHeaderParserStrategy parserStrategy = strategyClass.newInstance();
            return parserStrategy.bestMimeType(
                    parserStrategy.parse(acceptHeaderValue),
                    supportedMimeTypes
            );
        } catch (InstantiationException | IllegalAccessException e) {
            return null;
        }
    }
}
