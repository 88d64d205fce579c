/*
 * Reads an Accept header with a plain comma split and ignores every parameter, including q. parse
 * keeps only each range's type and subtype. bestMimeType walks the ranges in header order and
 * returns the first supported type that the earliest accepting range allows, so header position
 * decides rather than quality.
 */
package com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy.impl;

import com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy.AcceptHeaderParserStrategy;
import com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy.ParsedMediaRange;
import com.misaria.impl.entrypoint.main.util.http.parser.header.exception.HeaderParserException;
import com.misaria.impl.util.http.MisaRiaMimeType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class WihoutParamsAcceptHeaderParserStrategyImpl implements AcceptHeaderParserStrategy {

    @Override
    public ParsedMediaRange[] parse(String acceptHeaderValue) throws HeaderParserException {
        // An empty header or a leading comma yields an empty range, which throws
        // HeaderParserException. A null value throws NullPointerException.
        String[] acceptHeaderMediaRanges = acceptHeaderValue.split(",");
        List<ParsedMediaRange> result = new ArrayList<>(acceptHeaderMediaRanges.length);
        for(String mediaRange: acceptHeaderMediaRanges)
            result.add(createParsedMediaRange(mediaRange));
        return result.toArray(new ParsedMediaRange[result.size()]);
    }

    private ParsedMediaRange createParsedMediaRange(String mediaRange) throws HeaderParserException {
        String mimeType;
        // Everything from the first semicolon on is dropped, so a range with q=0 still matches.
        int firstSemicolon = mediaRange.indexOf(";");
        if(firstSemicolon < 0) {
            mimeType = mediaRange.trim();
        } else {
            mimeType=mediaRange.substring(0, firstSemicolon).trim();
        }
        String finalMimeType = mimeType.equals("*")?"*/*":mimeType;

        // Example: " text/html ;q=0.5" gives type text and subtype html, while "text" or "text/"
        // splits into one part and throws.
        String[] splitedMimeType = finalMimeType.split("/");
        if(splitedMimeType.length != 2)
            throw new HeaderParserException("Wrong Accept header format. Cannot get mime type.");
        return new ParsedMediaRange(
                new MisaRiaMimeType(splitedMimeType[0], splitedMimeType[1]),
                null,
                new NameValuePair[0]
        );
    }

    @Override
    public MisaRiaMimeType bestMimeType(ParsedMediaRange[] parsedMediaRanges, MisaRiaMimeType[] supportedMimeTypes) {
        for(ParsedMediaRange parsedMediaRange: parsedMediaRanges) {
            for(MisaRiaMimeType supportedMimeType: supportedMimeTypes) {
                if(parsedMediaRange.getMimeType().getType().equals("*"))
                    return supportedMimeType;
                else if(parsedMediaRange.getMimeType().getType().equals(supportedMimeType.getType())) {
                    if (parsedMediaRange.getMimeType().getSubType().equals("*") ||
                            parsedMediaRange.getMimeType().getSubType().equals(supportedMimeType.getSubType()))
                        return supportedMimeType;
                }
            }
        }
        return null;
    }
}
