/*
 * Binds XML text to an instance of the requested class through an injected Jackson XmlMapper. It
 * pairs with the Jackson object-to-XML converter when both get mappers with matching settings. Any
 * failure is wrapped in a MisaRiaStringToObjectConverterException with the default error code.
 */
package com.misaria.impl.service.converter.jackson.impl.xml;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.converter.exception.MisaRiaStringToObjectConverterException;

/**
 * Implementation for MisaRiaStringToObjectConverter.
 */
public class MisaRiaJacksonXMLToObjectConverterImpl implements MisaRiaStringToObjectConverter {

  // -----------------------------------------------------------------------------------------------------------------
  // Instance variables
  // -----------------------------------------------------------------------------------------------------------------

  private XmlMapper xmlMapper;

  // -----------------------------------------------------------------------------------------------------------------
  // Constructors
  // -----------------------------------------------------------------------------------------------------------------

  /**
   * Constructor for new instances.
   * @param xmlMapper - new instance for XmlMapper
   */
  public MisaRiaJacksonXMLToObjectConverterImpl(final XmlMapper xmlMapper) {
    // There is no null check here; a null mapper only shows up as a wrapped NullPointerException
    // on the first toObject call.
    this.xmlMapper = xmlMapper;
  }

  // -----------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public Object toObject(final String inputString, final Class clazz) throws MisaRiaStringToObjectConverterException {
    try {
      // The result is whatever Jackson binds for clazz. Null or empty input fails here and is
      // wrapped below.
      return xmlMapper.readValue(inputString, clazz);
    } catch (Throwable th) {
      throw new MisaRiaStringToObjectConverterException(MisaRiaStringToObjectConverterException.DEFAULT_ERROR_CODE,
          "an error occurred during decoding xml to object caused by:", th);
    }
  }

  // -----------------------------------------------------------------------------------------------------------------

}
