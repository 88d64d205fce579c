/*
 * Parses an Accept header with HttpCore's BasicHeaderValueParser and ranks the supported MIME
 * types against it. parse yields ParsedMediaRange values in header order. For each supported type,
 * bestMimeType picks the best-matching range and records that range's quality and index in a
 * Triplet. It then sorts the Triplets and returns the first one with a positive quality.
 */
package com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy.impl;

import com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy.AcceptHeaderParserStrategy;
import com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy.ParsedMediaRange;
import com.misaria.impl.entrypoint.main.util.http.parser.header.exception.HeaderParserException;
import com.misaria.impl.util.http.MisaRiaMimeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public class RFC2616CompliantAcceptHeaderStrategyImpl implements AcceptHeaderParserStrategy {

    @Override
    public ParsedMediaRange[] parse(String acceptHeaderValue) throws HeaderParserException {
        // The buffer and cursor span the whole value, and parseElements splits it at commas into
        // elements that each hold a name and their semicolon parameters. A null header value
        // throws NullPointerException here.
        CharArrayBuffer buf = new CharArrayBuffer(acceptHeaderValue.length());
        buf.append(acceptHeaderValue);
        ParserCursor cursor = new ParserCursor(0, acceptHeaderValue.length());
        HeaderElement[] elements = BasicHeaderValueParser.INSTANCE.parseElements(buf, cursor);
        List<ParsedMediaRange> result = new ArrayList<>(elements.length);
        for(HeaderElement mediaRange: elements)
            result.add(createParsedMediaRange(mediaRange));
        return result.toArray(new ParsedMediaRange[result.size()]);
    }

    private ParsedMediaRange createParsedMediaRange(HeaderElement mediaRange) throws HeaderParserException {
        String finalMimeType = mediaRange.getName().equals("*")?"*/*":mediaRange.getName();
        String[] splitedMimeType = finalMimeType.split("/");
        if(splitedMimeType.length != 2)
            throw new HeaderParserException("Wrong Accept header format. Cannot get mime type.");

        List<NameValuePair> parameters = new ArrayList<>(mediaRange.getParameterCount());
        List<NameValuePair> acceptParameters = new ArrayList<>(mediaRange.getParameterCount());
        String qValue = null;
        // parameters after the first "q" are accept-extensions, the ones before belong to the media type
        for(NameValuePair param: mediaRange.getParameters()) {
            // Example: text/html;level=1;q=0.5;x=y gives media-type params {level=1} and accept
            // params [q=0.5, x=y]. The q parameter itself lands in the accept list.
            if(qValue==null && param.getName().equals("q"))
                qValue = param.getValue();
            (qValue!=null?acceptParameters:parameters).add(param);
        }
        // Only the parameters before q become MIME type properties; when a name repeats, the last
        // value wins.
        Properties properties = new Properties();
        for(NameValuePair param: parameters)
            properties.setProperty(param.getName(), param.getValue());
        return new ParsedMediaRange(
                new MisaRiaMimeType(splitedMimeType[0], splitedMimeType[1], properties),
                qValue,
                acceptParameters.toArray(new NameValuePair[acceptParameters.size()])
        );
    }

    @Override
    public MisaRiaMimeType bestMimeType(ParsedMediaRange[] parsedMediaRanges, MisaRiaMimeType[] supportedMimeTypes) {
        List<Triplet> candidates = new ArrayList<>(supportedMimeTypes.length);
        for(MisaRiaMimeType supportedMimeType: supportedMimeTypes) {
            int bestMatchIndex = -1;
            for(int i=0; i<parsedMediaRanges.length; i++) {
                MisaRiaMimeType parsedMimeType = parsedMediaRanges[i].getMimeType();
                if(parsedMimeType.getType().equals(supportedMimeType.getType())) {
                    if(parsedMimeType.getSubType().equals(supportedMimeType.getSubType())) {
                        if(parsedMimeType.getParams().equals(supportedMimeType.getParams())) {
                            bestMatchIndex = i;
                            break;
                        } else if(parsedMimeType.getParams().size() == 0) {
                            bestMatchIndex = i;
                        }
                    } else if(parsedMimeType.getSubType().equals("*") && (bestMatchIndex == -1 || parsedMediaRanges[bestMatchIndex].getMimeType().getType().equals("*"))) {
                        bestMatchIndex = i;
                    }
                } else if(parsedMimeType.getType().equals("*") && bestMatchIndex == -1) {
                    bestMatchIndex = i;
                }
            }
            if(bestMatchIndex>=0)
                candidates.add(new Triplet(supportedMimeType, parsedMediaRanges[bestMatchIndex].getQuality(), bestMatchIndex));
        }
        // Sorts ascending by Triplet.compareTo, so the lowest score, meaning the best candidate,
        // comes first.
        Collections.sort(candidates);
        for(Triplet candidate: candidates) {
            // A q of 0 refuses a type, so such candidates are skipped. The method returns null
            // when no supported type matched a range or all matches were refused.
            if(candidate.quality > 0)
                return candidate.mimeType;
        }
        return null;
    }


    /**
     * Pairs a supported type with the quality, in thousandths, of its best-matching range and that
     * range's index in the header.
     */
    private static class Triplet implements Comparable {
        MisaRiaMimeType mimeType;
        int quality;
        int order;

        public Triplet(MisaRiaMimeType mimeType, String quality, int order) {
            this.mimeType = mimeType;
            // q is scaled to thousandths and truncated, so "0.5" becomes 500 and an absent q
            // becomes 1000. A non-numeric q throws NumberFormatException.
            this.quality = quality!=null?(int)(Float.parseFloat(quality)*1000):1000;
            this.order = order;
        }

        @Override
        public int compareTo(Object o) {
            Triplet o1 = this;
            Triplet o2 = (Triplet) o;
            // Lower scores sort first. The wildcard penalties test the supported type, not the
            // matched range, so for concrete supported types the order is by quality, then by
            // header position. Example: matches at q=0.8 (index 2) and q=1 (index 0) score 200 and
            // 0, so the q=1 match wins.
            int o1value = (o1.mimeType.getType().equals("*")?1000000:0) + (o1.mimeType.getSubType().equals("*")?1000:0) + (1000 - o1.quality);
            int o2value = (o2.mimeType.getType().equals("*")?1000000:0) + (o2.mimeType.getSubType().equals("*")?1000:0) + (1000 - o2.quality);
            return o1value == o2value ? o1.order - o2.order : o1value - o2value;
        }
    }
}
