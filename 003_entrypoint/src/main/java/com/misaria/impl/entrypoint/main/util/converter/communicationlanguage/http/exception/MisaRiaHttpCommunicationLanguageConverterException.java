package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.exception;

/**
 * Exception that could occur during converting (from/to) communication language.
 */
public class MisaRiaHttpCommunicationLanguageConverterException extends Exception {
  public MisaRiaHttpCommunicationLanguageConverterException(String message) {
    super(message);
  }

  /**
   * Keeps the lower-level failure, such as an unmarshalling error, attached as the cause.
   */
  public MisaRiaHttpCommunicationLanguageConverterException(String message, Throwable cause) {
    super(message, cause);
  }
}
