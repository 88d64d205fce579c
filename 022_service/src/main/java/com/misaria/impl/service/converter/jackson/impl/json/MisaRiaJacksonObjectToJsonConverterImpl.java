/*
 * Writes an object as JSON text through an injected Jackson ObjectMapper, whose configuration
 * controls naming, inclusion and formatting. Any exception or error, including one thrown by a
 * getter called during serialization, becomes a MisaRiaObjectToStringConverterException with the
 * default error code.
 */
package com.misaria.impl.service.converter.jackson.impl.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.exception.MisaRiaObjectToStringConverterException;

/**
 * Implementation for MisaRiaObjectToStringConverter.
 */
public class MisaRiaJacksonObjectToJsonConverterImpl implements MisaRiaObjectToStringConverter {

  // -----------------------------------------------------------------------------------------------------------------
  // Instance variables
  // -----------------------------------------------------------------------------------------------------------------

  private ObjectMapper objectMapper;

  // -----------------------------------------------------------------------------------------------------------------
  // Constructors
  // -----------------------------------------------------------------------------------------------------------------

  /**
   * Constructor for new instances.
   * @param objectMapper - new instance for ObjectMapper
   */
  public MisaRiaJacksonObjectToJsonConverterImpl(final ObjectMapper objectMapper) {
    // The mapper is stored by reference, so this converter and its JSON-to-object counterpart can
    // share one mapper and so share the same settings.
    this.objectMapper = objectMapper;
  }

  // -----------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString(final Object object) throws MisaRiaObjectToStringConverterException {
    try {
      // A null object is written as the JSON literal null rather than failing.
      return objectMapper.writeValueAsString(object);
    } catch (Throwable throwable) {
      // Because Throwable is caught, even an Error raised while writing is wrapped here rather
      // than passed on unchanged.
      throw new MisaRiaObjectToStringConverterException(MisaRiaObjectToStringConverterException.DEFAULT_ERROR_CODE,
          "an error occurred during encoding object to json caused by:", throwable);
    }
  }

  // -----------------------------------------------------------------------------------------------------------------

}
