/*
 * Parses JSON text into an instance of the requested class through an injected Jackson
 * ObjectMapper, so the mapper's configuration decides which fields and formats are accepted. Any
 * failure is rethrown as a MisaRiaStringToObjectConverterException with the default error code.
 */
package com.misaria.impl.service.converter.jackson.impl.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.converter.exception.MisaRiaStringToObjectConverterException;

/**
 * Implementation for MisaRiaStringToObjectConverter.
 */
public class MisaRiaJacksonJsonToObjectConverterImpl implements MisaRiaStringToObjectConverter {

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
  public MisaRiaJacksonJsonToObjectConverterImpl(final ObjectMapper objectMapper) {
    // The mapper is kept by reference and not copied, so later changes to its configuration affect
    // this converter, and one mapper can be shared with other converters.
    this.objectMapper = objectMapper;
  }

  // -----------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public Object toObject(final String inputString, final Class clazz) throws MisaRiaStringToObjectConverterException {
    try {
      // A null mapper, null input or empty input all fail inside this try and are wrapped below.
      // There is no type check beyond Jackson's own binding to clazz.
      return objectMapper.readValue(inputString, clazz);
    } catch (Throwable th) {
      throw new MisaRiaStringToObjectConverterException(MisaRiaStringToObjectConverterException.DEFAULT_ERROR_CODE,
          "an error occurred during decoding json to object caused by:", th);
    }
  }

  // -----------------------------------------------------------------------------------------------------------------

}
