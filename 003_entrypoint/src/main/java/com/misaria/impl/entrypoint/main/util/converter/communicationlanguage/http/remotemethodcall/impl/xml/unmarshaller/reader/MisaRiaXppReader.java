/*
 * Wraps XStream's pull-parser reader and keeps a second reference to the same XmlPullParser, so
 * callers can reach the parser directly through getParser.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.reader;

import com.thoughtworks.xstream.io.naming.NameCoder;
import com.thoughtworks.xstream.io.xml.XppReader;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;

public class MisaRiaXppReader extends XppReader {
    /**
     * Holds the same parser instance passed to the superclass constructor, so it reflects the
     * reader's current parse position.
     */
    private XmlPullParser parser;

    public MisaRiaXppReader(Reader reader, XmlPullParser parser, NameCoder nameCoder) {
        super(reader, parser, nameCoder);
        this.parser = parser;
    }

    public XmlPullParser getParser() {
        return this.parser;
    }
}
