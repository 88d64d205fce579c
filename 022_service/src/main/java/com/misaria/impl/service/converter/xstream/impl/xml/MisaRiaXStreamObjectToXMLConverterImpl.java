/*
 * Serializes any object to an XML string through the XStream instance given to the constructor, so
 * every call shares that one instance and its configuration. Any Throwable raised while encoding,
 * errors included, is wrapped in a MisaRiaObjectToStringConverterException with the default error
 * code, so callers only have to handle that one exception type.
 */
package com.misaria.impl.service.converter.xstream.impl.xml;

import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.exception.MisaRiaObjectToStringConverterException;
import com.thoughtworks.xstream.XStream;

/**
 * Implements basic {@link MisaRiaObjectToStringConverter} for xml format using xstream.
 *
 */
public class MisaRiaXStreamObjectToXMLConverterImpl implements MisaRiaObjectToStringConverter {
    /**
     * Set once in the constructor and never replaced, so whatever aliases or converters were
     * registered on it apply to every toString call.
     */
    private XStream xStream;

    /**
     * Constructor that should be used to create proper instance of object implementing
     * {@link MisaRiaObjectToStringConverter} interface. This one provides basic serialization to XML format using xstream libary.
     *
     * @param xStream to use.
     */
    public MisaRiaXStreamObjectToXMLConverterImpl(XStream xStream) {
        this.xStream = xStream;
    }

    @Override
    public String toString(Object o) throws MisaRiaObjectToStringConverterException {
        try {
            return xStream.toXML(o);
        } catch (Throwable t) {
            throw new MisaRiaObjectToStringConverterException(MisaRiaObjectToStringConverterException.DEFAULT_ERROR_CODE,
                    "an error occurred during encoding object to xml caused by:", t);
        }
    }
}
