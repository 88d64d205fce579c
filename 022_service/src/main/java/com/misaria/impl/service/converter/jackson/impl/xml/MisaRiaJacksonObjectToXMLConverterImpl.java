/*
 * Serializes an object to XML text through an injected Jackson XmlMapper; it is the XML
 * counterpart of the converter built on ObjectMapper. Element names and structure follow the
 * mapper's configuration and any Jackson annotations on the object's class. Failures of any kind
 * are wrapped in a MisaRiaObjectToStringConverterException with the default error code.
 */
package com.misaria.impl.service.converter.jackson.impl.xml;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.exception.MisaRiaObjectToStringConverterException;

/**
 * Implementation for MisaRiaObjectToStringConverter.
 */
public class MisaRiaJacksonObjectToXMLConverterImpl implements MisaRiaObjectToStringConverter {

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
  public MisaRiaJacksonObjectToXMLConverterImpl(final XmlMapper xmlMapper) {
    // The mapper is held by reference and never changed by this class, so it should be fully
    // configured before it is handed over.
    this.xmlMapper = xmlMapper;
  }

  // -----------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString(final Object object) throws MisaRiaObjectToStringConverterException {
    try {
      // The whole document comes from this one call; this class adds no declaration or wrapping
      // element of its own.
      return xmlMapper.writeValueAsString(object);
    } catch (Throwable throwable) {
      throw new MisaRiaObjectToStringConverterException(MisaRiaObjectToStringConverterException.DEFAULT_ERROR_CODE,
          "an error occurred during encoding object to xml caused by:", throwable);
    }
  }

  // -----------------------------------------------------------------------------------------------------------------

}
