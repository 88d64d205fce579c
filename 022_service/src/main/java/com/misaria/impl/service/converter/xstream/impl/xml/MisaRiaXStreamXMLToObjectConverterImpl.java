/*
 * Parses an XML string into an object through the XStream instance given to the constructor, then
 * checks that the result fits the class the caller asked for. Every failure is wrapped in a
 * MisaRiaStringToObjectConverterException with the default error code. This covers parsing errors,
 * a type mismatch and a null input string.
 */
package com.misaria.impl.service.converter.xstream.impl.xml;

import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.converter.exception.MisaRiaStringToObjectConverterException;
import com.thoughtworks.xstream.XStream;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;

/**
 * Implements basic {@link MisaRiaStringToObjectConverter} for xml format using xstream.
 *
 */
public class MisaRiaXStreamXMLToObjectConverterImpl implements MisaRiaStringToObjectConverter {
    private XStream xStream;

    /**
     * Constructor that should be used to create proper instance of object implementing
     * {@link MisaRiaStringToObjectConverter} interface. This one provides basic deserialization from XML format using xstream libary.
     *
     * @param xStream to use.
     */
    public MisaRiaXStreamXMLToObjectConverterImpl(XStream xStream) {
        this.xStream = xStream;
    }

    @Override
    public Object toObject(String inputString, Class clazz) throws MisaRiaStringToObjectConverterException {
        try {
            Object result = xStream.fromXML(new StringReader(inputString));
            // For a primitive class such as int.class, Array.newInstance builds an int[1] and
            // Array.get returns its element boxed as Integer 0, so expected becomes Integer.class.
            // This is needed because fromXML always returns objects, and int.class.isInstance is
            // false for any object.
            Class expected = clazz.isPrimitive() ? Array.get(Array.newInstance(clazz, 1), 0).getClass() : clazz;
            if (!expected.isInstance(result)) {
                // The IOException is caught by the catch below and wrapped like any other failure.
                // A null result also fails isInstance and ends up wrapped as well.
                throw new IOException("Wrong argument class. Argument type should be " + result.getClass().getName() + " instead of " + clazz.getName());
            }
            return result;
        } catch (Throwable t) {
            throw new MisaRiaStringToObjectConverterException(MisaRiaStringToObjectConverterException.DEFAULT_ERROR_CODE,
                    "an error occurred during decoding xml to object caused by:", t);
        }
    }
}
