/*
 * Turns a Content-Type header value into a MisaRiaMimeType. The HttpCore BasicHeaderValueParser
 * splits the value into header elements, the single element's name is split on "/" into type and
 * subtype, and its parameters are copied into a Properties object. Any shape other than exactly
 * one element with exactly one slash raises HeaderParserException.
 */
package com.misaria.impl.entrypoint.main.util.http.parser.header.content.type;

import com.misaria.impl.entrypoint.main.util.http.parser.header.exception.HeaderParserException;
import com.misaria.impl.util.http.MisaRiaMimeType;

import java.util.Properties;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderValueParser;
import org.apache.http.message.ParserCursor;
import org.apache.http.util.CharArrayBuffer;

public class ContentTypeHeaderParser {

    public static MisaRiaMimeType parse(String contentTypeHeaderValue) throws HeaderParserException{
        final CharArrayBuffer buf = new CharArrayBuffer(contentTypeHeaderValue.length());
        buf.append(contentTypeHeaderValue);
        final ParserCursor cursor = new ParserCursor(0, contentTypeHeaderValue .length());
        // A comma separates elements, so "text/html, text/plain" yields two and an empty value
        // yields none; both are rejected below.
        final HeaderElement[] elements = BasicHeaderValueParser.INSTANCE.parseElements(buf, cursor);
        if(elements.length != 1){
            throw new HeaderParserException("Wrong Content-Type header format. Cannot get mime type.");
        }
        // Example: "text/html; charset=UTF-8" gives the name "text/html", which splits into "text"
        // and "html", with charset=UTF-8 kept as a property; "text/" or "a/b/c" fail the length
        // check.
        String[] mimeTypeSplited = elements[0].getName().split("/");
        if(mimeTypeSplited.length != 2){
            throw new HeaderParserException("Wrong Content-Type header format. Cannot get mime type");
        }
        Properties properties = new  Properties();
        for(NameValuePair param : elements[0].getParameters()) {
            properties.setProperty(param.getName(),param.getValue());
        }
        return new MisaRiaMimeType(mimeTypeSplited[0],mimeTypeSplited[1],properties);
    }



}
