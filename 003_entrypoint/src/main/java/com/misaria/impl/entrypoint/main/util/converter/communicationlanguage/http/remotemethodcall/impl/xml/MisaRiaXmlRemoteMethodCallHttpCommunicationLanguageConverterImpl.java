/*
 * Binds the remote method call converter to the XStream-based unmarshaller, so an XML body whose
 * root is paramArray becomes the parameter array. All other conversion steps come from the base
 * classes.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.base.MisaRiaBaseRemoteMethodCallHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.unmarshaller.impl.MisaRiaRemoteMethodCallParamArrayXmlXStreamUnmarshallerImpl;

/**
 * Xml communication language converter for remote method call (operating on http params and body).
 */
public class MisaRiaXmlRemoteMethodCallHttpCommunicationLanguageConverterImpl
    extends MisaRiaBaseRemoteMethodCallHttpCommunicationLanguageConverterImpl {
  /**
   * Each converter gets its own unmarshaller, which keeps no state between calls because it builds
   * its XStream inside each unmarshall call.
   */
  public MisaRiaXmlRemoteMethodCallHttpCommunicationLanguageConverterImpl() {
    super(new MisaRiaRemoteMethodCallParamArrayXmlXStreamUnmarshallerImpl());
  }
}
