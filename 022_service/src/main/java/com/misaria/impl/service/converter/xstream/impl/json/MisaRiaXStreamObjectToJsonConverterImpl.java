/*
 * Turns an object into text with an injected XStream. Despite the toXML call, the output format is
 * whatever the XStream's driver writes, so JSON output needs a JSON driver on that instance.
 * Failures are wrapped in a MisaRiaObjectToStringConverterException with the default error code.
 */
package com.misaria.impl.service.converter.xstream.impl.json;

import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.exception.MisaRiaObjectToStringConverterException;
import com.thoughtworks.xstream.XStream;

/**
 * Implementation for MisaRiaObjectToStringConverter.
 */
public class MisaRiaXStreamObjectToJsonConverterImpl implements MisaRiaObjectToStringConverter {

  // -----------------------------------------------------------------------------------------------------------------
  // Instance variables
  // -----------------------------------------------------------------------------------------------------------------

  private XStream xStream;

  // -----------------------------------------------------------------------------------------------------------------
  // Constructors
  // -----------------------------------------------------------------------------------------------------------------

  /**
   * Constructor for new instances.
   * @param xStream - new instance for XStream
   */
  public MisaRiaXStreamObjectToJsonConverterImpl(final XStream xStream) {
    // Kept by reference, so aliases and converters registered on this XStream apply to every call
    // and should match the instance given to the decoding converter.
    this.xStream = xStream;
  }

  // -----------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString(final Object object) throws MisaRiaObjectToStringConverterException {
    try {
      // A null object is handed straight to XStream; no check is made here.
      return xStream.toXML(object);
    } catch (Throwable throwable) {
      throw new MisaRiaObjectToStringConverterException(MisaRiaObjectToStringConverterException.DEFAULT_ERROR_CODE,
          "an error occurred during encoding object to json caused by:", throwable);
    }
  }

  // -----------------------------------------------------------------------------------------------------------------

}
