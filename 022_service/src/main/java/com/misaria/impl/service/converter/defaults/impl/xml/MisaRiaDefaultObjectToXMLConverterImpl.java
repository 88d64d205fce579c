/*
 * Serializes any object graph to text with the JDK's java.beans XMLEncoder, writing into an
 * in-memory byte buffer that becomes a String once the encoder is closed. BigInteger and
 * BigDecimal get borrowed persistence delegates before anything is written. Every failure, Errors
 * included, is wrapped in a MisaRiaObjectToStringConverterException with the default error code.
 */
package com.misaria.impl.service.converter.defaults.impl.xml;

import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.exception.MisaRiaObjectToStringConverterException;

import java.beans.PersistenceDelegate;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Implementation for MisaRiaObjectToStringConverter.
 */
@Deprecated
public class MisaRiaDefaultObjectToXMLConverterImpl implements MisaRiaObjectToStringConverter {

    // -----------------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString(final Object object) throws MisaRiaObjectToStringConverterException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        XMLEncoder encoder = null;
        try {
            // A new encoder is built on every call, so delegate settings never carry over from one
            // call to the next.
            encoder = new XMLEncoder(outputStream);

            // BigInteger values are written through the same delegate the encoder uses for
            // Integer, and BigDecimal through the one it uses for Double.
            PersistenceDelegate pd = encoder.getPersistenceDelegate(Integer.class);
            encoder.setPersistenceDelegate(BigInteger.class, pd);

            pd = encoder.getPersistenceDelegate(Double.class);
            encoder.setPersistenceDelegate(BigDecimal.class, pd);

            encoder.writeObject(object);
            // Close must come before the buffer is read, because the encoder holds back output and
            // completes the document, closing tag included, only on close.
            encoder.close();
            return new String(outputStream.toByteArray());
        } catch (Throwable throwable) {
            throw new MisaRiaObjectToStringConverterException(MisaRiaObjectToStringConverterException.DEFAULT_ERROR_CODE,
                    "an error occurred during encoding object to xml caused by:", throwable);
        } finally {
            // This runs after the return value is built, so emptying the buffer cannot change the
            // returned string.
            outputStream.reset();
            try {
                outputStream.close();
            } catch (IOException e) {
                // ignore any exception here
            }
            if (encoder != null) {
                try {
                    encoder.close();
                } catch (Exception e) {
                    // ignore any exception here
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

}
