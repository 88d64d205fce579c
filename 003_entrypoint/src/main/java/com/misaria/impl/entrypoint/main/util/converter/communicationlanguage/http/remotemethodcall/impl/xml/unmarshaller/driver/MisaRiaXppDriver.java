package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.driver;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.reader.MisaRiaXppReader;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.XppDriver;

import java.io.Reader;

import org.xmlpull.v1.XmlPullParserException;

/**
 * XPP driver implementation with specific {@link MisaRiaXppReader}.
 */
public class MisaRiaXppDriver extends XppDriver {
  @Override
  public HierarchicalStreamReader createReader(Reader in) {
    try {
      // Returns MisaRiaXppReader instead of the default reader so the converter can reach the
      // underlying pull parser.
      return new MisaRiaXppReader(in, createParser(), getNameCoder());
    } catch (XmlPullParserException e) {
      throw new StreamException("Cannot create XmlPullParser", e);
    }
  }
}
