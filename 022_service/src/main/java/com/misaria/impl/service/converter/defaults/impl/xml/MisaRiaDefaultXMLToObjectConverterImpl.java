/*
 * Rebuilds one object from text written by java.beans XMLEncoder, running an XMLDecoder over an
 * in-memory copy of the string. The result is accepted only if its runtime class is exactly the
 * requested class. Any failure, including null input or a null class, is wrapped in a
 * MisaRiaStringToObjectConverterException with the default error code.
 */
package com.misaria.impl.service.converter.defaults.impl.xml;

import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.converter.exception.MisaRiaStringToObjectConverterException;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Implementation for MisaRiaStringToObjectConverter.
 */
@Deprecated
public class MisaRiaDefaultXMLToObjectConverterImpl implements MisaRiaStringToObjectConverter {

    // -----------------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public Object toObject(final String inputString, final Class clazz) throws MisaRiaStringToObjectConverterException {
        ByteArrayInputStream byteArrayInputStream = null;
        XMLDecoder decoder = null;
        try {
            // The string is turned into bytes with the platform default charset; a null
            // inputString throws here and is wrapped by the catch below.
            byteArrayInputStream = new ByteArrayInputStream(inputString.getBytes());
            decoder = new XMLDecoder(byteArrayInputStream);
            // Only the first object in the document is read, and any later objects are ignored.
            final Object result = decoder.readObject();
            // The match must be exact, so a subclass of clazz is rejected; a null result fails
            // with a NullPointerException that the catch wraps.
            if (result.getClass() != clazz) {
                // This is thrown only so that the catch below wraps it the same way as every other
                // failure.
                throw new IOException(
                        "Wrong argument class. Argument type should be " + result.getClass().getName() + " instead of " + clazz.getName());
            }
            return result;
        } catch (Throwable throwable) {
            throw new MisaRiaStringToObjectConverterException(MisaRiaStringToObjectConverterException.DEFAULT_ERROR_CODE,
                    "an error occurred during decoding xml to object caused by:", throwable);
        } finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.reset();
                    byteArrayInputStream.close();
                } catch (IOException e) {
                    // ignore any exception here
                }
            }
            if (decoder != null) {
                try {
                    decoder.close();
                } catch (Exception e) {
                    // ignore any exception here
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

}
