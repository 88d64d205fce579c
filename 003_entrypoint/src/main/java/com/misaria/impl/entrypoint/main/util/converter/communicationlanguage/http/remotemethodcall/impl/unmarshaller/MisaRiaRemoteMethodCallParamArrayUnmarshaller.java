package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.unmarshaller;

import java.io.IOException;

/**
 * Unmarshaller for method param array transferred with given http request body.
 */
public interface MisaRiaRemoteMethodCallParamArrayUnmarshaller {
  /**
   * Unmarshals {@link String[]} out of a raw data.
   *
   * @param bodyAsString string to unmarshall.
   * @return unmarshalled object.
   * @throws IOException in case of unable to unmarshall data from string.
   */
  String[] unmarshall(String bodyAsString) throws IOException;
}
