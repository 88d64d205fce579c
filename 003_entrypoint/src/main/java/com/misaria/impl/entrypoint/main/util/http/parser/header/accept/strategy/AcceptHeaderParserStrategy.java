/*
 * Splits Accept handling in two steps: parse turns a header value into media ranges, and that
 * result goes to bestMimeType together with the supported types.
 */
package com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy;

import com.misaria.impl.entrypoint.main.util.http.parser.header.exception.HeaderParserException;
import com.misaria.impl.util.http.MisaRiaMimeType;

public interface AcceptHeaderParserStrategy {
    ParsedMediaRange[] parse(String acceptHeaderValue) throws HeaderParserException;
    MisaRiaMimeType bestMimeType(ParsedMediaRange[] parsedMediaRanges, MisaRiaMimeType[] mimeTypes);
}
