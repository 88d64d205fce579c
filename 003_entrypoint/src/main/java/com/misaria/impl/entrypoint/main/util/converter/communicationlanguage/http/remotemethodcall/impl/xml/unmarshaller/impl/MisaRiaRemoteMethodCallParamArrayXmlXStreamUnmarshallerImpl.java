/*
 * Reads an XML body whose root is paramArray and returns each child element's raw XML text as one
 * string. A new XStream is built per call because the converter holds the body text and slices it
 * by the parser positions it reaches through the custom driver.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.impl;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.unmarshaller.MisaRiaRemoteMethodCallParamArrayUnmarshaller;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.converter.MisaRiaParamArrayXStreamConverter;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.driver.MisaRiaXppDriver;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.mapper.MisaRiaXStreamMapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.mapper.SecurityMapper;
import com.thoughtworks.xstream.security.NoTypePermission;

import java.io.IOException;
import java.io.StringReader;

/**
 * Unmarshaller implementation based on xstream library that unmarshall {@link String[]} from xml formatted string.
 */
public class MisaRiaRemoteMethodCallParamArrayXmlXStreamUnmarshallerImpl implements MisaRiaRemoteMethodCallParamArrayUnmarshaller {
  /**
   * Node name for param array.
   */
  private static final String PARAM_ARRAY_NAME = "paramArray";

  @Override
  public String[] unmarshall(String bodyAsString) throws IOException {
    try {
      ClassLoaderReference xstreamClassLoaderReference = new ClassLoaderReference(new CompositeClassLoader());
      // The custom driver's reader exposes its pull parser, which the converter casts to. The
      // security mapper applies the permissions set below.
      XStream xStream = new XStream(null, new MisaRiaXppDriver(), xstreamClassLoaderReference,
          new SecurityMapper(new MisaRiaXStreamMapper(xstreamClassLoaderReference)));
      // Permissions are cleared first, and then only String[] is admitted, which is the root type
      // requested below.
      xStream.addPermission(NoTypePermission.NONE);
      xStream.allowTypes(new Class[]{String[].class});
      // The converter is registered per call with this body, since it slices child elements out of
      // this exact text.
      xStream.registerConverter(new MisaRiaParamArrayXStreamConverter(PARAM_ARRAY_NAME, bodyAsString));
      // For example, <paramArray><a>1</a><b/></paramArray> gives "<a>1</a>" and "<b/>".
      Object result = xStream.fromXML(new StringReader(bodyAsString), String[].class);
      // The converter returns an IOException, rather than throwing it, when the root is not
      // paramArray, so it is rethrown here.
      if (result instanceof IOException) {
        throw (IOException) result;
      }
      return (String[]) result;
    } catch (XStreamException e) {
      // XStream errors are turned into IOException to fit the interface.
      throw new IOException(e);
    }
  }
}
