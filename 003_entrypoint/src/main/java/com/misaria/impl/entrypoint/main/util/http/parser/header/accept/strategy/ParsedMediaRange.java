/*
 * Carries one parsed media range: its MIME type, the raw q text (null when absent), and the
 * parameters from q onward. Getters return the stored references, including the array itself.
 */
package com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy;

import com.misaria.impl.util.http.MisaRiaMimeType;

import org.apache.http.NameValuePair;

public class ParsedMediaRange {
    private MisaRiaMimeType mimeType;
    /**
     * Kept as unparsed text; the RFC 2616 strategy converts it when ranking and treats null as
     * quality 1.
     */
    private String quality;
    private NameValuePair[] acceptParameters;

    public ParsedMediaRange(MisaRiaMimeType mimeType, String quality, NameValuePair[] acceptParameters) {
        this.mimeType = mimeType;
        this.quality = quality;
        this.acceptParameters = acceptParameters;
    }

    public MisaRiaMimeType getMimeType() {
        return mimeType;
    }

    public String getQuality() {
        return quality;
    }

    public NameValuePair[] getAcceptParameters() {
        return acceptParameters;
    }
}
