/*
 * Binds the remote method call converter to a Jackson-based unmarshaller, so a JSON request body
 * becomes the parameter array set on the input parameter. All other conversion steps come from the
 * base classes.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.json;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.base.MisaRiaBaseRemoteMethodCallHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.json.unmarshaller.impl.MisaRiaRemoteMethodCallParamArrayJsonJacksonUnmarshallerImpl;

/**
 * Http entrypoint communication language converter implementation (based on <i>jackson</i> library).
 */
public class MisaRiaJsonRemoteMethodCallHttpCommunicationLanguageConverterImpl
    extends MisaRiaBaseRemoteMethodCallHttpCommunicationLanguageConverterImpl {
  /**
   * Takes no arguments, so the converter can be created without choosing an unmarshaller. Each
   * converter gets its own unmarshaller instance.
   */
  public MisaRiaJsonRemoteMethodCallHttpCommunicationLanguageConverterImpl() {
    super(new MisaRiaRemoteMethodCallParamArrayJsonJacksonUnmarshallerImpl());
  }
}
