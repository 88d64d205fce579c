/*
 * Rebuilds an object from text with an injected XStream, whose configured driver decides the text
 * format, then checks the result against the requested class before returning it. Unlike the
 * java.beans decoder, this accepts subclasses of clazz and matches primitive classes through their
 * wrapper types. Any failure, a wrong type included, is wrapped in a
 * MisaRiaStringToObjectConverterException with the default error code.
 */
package com.misaria.impl.service.converter.xstream.impl.json;

import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.converter.exception.MisaRiaStringToObjectConverterException;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;

/**
 * Implementation for MisaRiaStringToObjectConverter.
 */
public class MisaRiaXStreamJsonToObjectConverterImpl implements MisaRiaStringToObjectConverter {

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
  public MisaRiaXStreamJsonToObjectConverterImpl(final XStream xStream) {
    this.xStream = xStream;
  }

  // -----------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public Object toObject(final String inputString, final Class clazz) throws MisaRiaStringToObjectConverterException {
    try {
      // Despite its name, fromXML parses whatever format the XStream's driver reads.
      Object result = xStream.fromXML(new StringReader(inputString));
      // A one-element primitive array holds the default value and Array.get boxes it: for
      // int.class, new int[1] gives Integer 0 and so Integer.class. Other classes are used as
      // given.
      Class expected = clazz.isPrimitive() ? Array.get(Array.newInstance(clazz, 1), 0).getClass() : clazz;
      // isInstance is false for null, so a null result is rejected as well, failing with a
      // NullPointerException while the message is built.
      if (!expected.isInstance(result)) {
        throw new IOException(
            "Wrong argument class. Argument type should be " + result.getClass().getName() + " instead of " + clazz.getName());
      }
      return result;
    } catch (Throwable th) {
      throw new MisaRiaStringToObjectConverterException(MisaRiaStringToObjectConverterException.DEFAULT_ERROR_CODE,
          "an error occurred during decoding json to object caused by:", th);
    }
  }

  // -----------------------------------------------------------------------------------------------------------------

}
