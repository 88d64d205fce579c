/*
 * Serializes call arguments to XML by handing the given Jackson XmlMapper to a
 * MisaRiaJacksonObjectToXMLConverterImpl, which the object-to-text base sequence uses for each
 * argument. The mapper's configuration decides the XML produced. The single converter built here
 * is reused for all calls.
 */
package com.misaria.impl.service.sequence.jackson.impl.xml.paramarray;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.jackson.impl.xml.MisaRiaJacksonObjectToXMLConverterImpl;
import com.misaria.impl.service.sequence.base.paramarray.MisaRiaBaseObjectToTextParamArraySequence;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

/**
 * Implements basic serialization to XML format for classes that are implemented using jackson library.
 *
 */
public class MisaRiaObjectToXMLParamArraySequenceJacksonImpl extends MisaRiaBaseObjectToTextParamArraySequence implements MisaRiaParamArraySequence {
    /**
     * Protected so subclasses can swap it. getConverter returns it unchanged, so the one created
     * in the constructor serves every argument of every call.
     */
    protected MisaRiaObjectToStringConverter converter;

    /**
     * Constructor that gets basic Object To XML converter based on jackson library.
     *
     * @param xmlMapper used for serialization.
     */
    public MisaRiaObjectToXMLParamArraySequenceJacksonImpl(XmlMapper xmlMapper) {
        converter = new MisaRiaJacksonObjectToXMLConverterImpl(xmlMapper);
    }

    @Override
    protected MisaRiaObjectToStringConverter getConverter() {
        return converter;
    }
}
