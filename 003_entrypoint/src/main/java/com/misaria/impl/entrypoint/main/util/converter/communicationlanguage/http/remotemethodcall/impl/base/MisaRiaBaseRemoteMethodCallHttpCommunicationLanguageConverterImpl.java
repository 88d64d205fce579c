package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.base;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.base.MisaRiaBaseHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.exception.MisaRiaHttpCommunicationLanguageConverterException;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.unmarshaller.MisaRiaRemoteMethodCallParamArrayUnmarshaller;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;

/**
 * Base communication language converter for remote method call (operating on httpRequest params and body).
 */
public abstract class MisaRiaBaseRemoteMethodCallHttpCommunicationLanguageConverterImpl
    extends MisaRiaBaseHttpCommunicationLanguageConverterImpl {

  /**
   * Unmarshaller responsible for param array unmarshalling.
   */
  MisaRiaRemoteMethodCallParamArrayUnmarshaller unmarshaller;

  /**
   * Constructor.
   *
   * @param unmarshaller unmarshaller responsible for converting body into {@link String[]}
   */
  public MisaRiaBaseRemoteMethodCallHttpCommunicationLanguageConverterImpl(MisaRiaRemoteMethodCallParamArrayUnmarshaller unmarshaller) {
    // Subclasses choose the body format only through the unmarshaller passed here.
    this.unmarshaller = unmarshaller;
  }

  /**
   * Sets array of parameters from supplied body.
   *
   * @param misaRiaInputParameter input parameter to set values into.
   * @param httpEntityBodyAsString string with body.
   * @throws MisaRiaHttpCommunicationLanguageConverterException in case of lack of transformation abilities from string to
   *                                                           expected format.
   */
  @Override
  protected void setParametersFromBody(MisaRiaInputParameter misaRiaInputParameter, String httpEntityBodyAsString)
      throws MisaRiaHttpCommunicationLanguageConverterException {
    try {
      misaRiaInputParameter.setParamArray(unmarshaller.unmarshall(httpEntityBodyAsString));
    } catch (Throwable e) {
      // Catches Throwable, not just IOException, so any failure in the unmarshaller, runtime
      // errors included, reaches callers as this checked exception with the original cause kept.
      throw new MisaRiaHttpCommunicationLanguageConverterException("error while unmarshalling sent data, caused by:", e);
    }
  }
}
