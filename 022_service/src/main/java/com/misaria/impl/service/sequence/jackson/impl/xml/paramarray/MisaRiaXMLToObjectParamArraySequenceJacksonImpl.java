/*
 * Deserializes XML call arguments by handing the given Jackson XmlMapper to a
 * MisaRiaJacksonXMLToObjectConverterImpl. The text-to-object base sequence uses that converter
 * with each parameter type of the invoked method. The mapper's configuration decides how each
 * string is read, and the single converter built here is reused for all calls.
 */
package com.misaria.impl.service.sequence.jackson.impl.xml.paramarray;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.converter.jackson.impl.xml.MisaRiaJacksonXMLToObjectConverterImpl;
import com.misaria.impl.service.sequence.base.paramarray.MisaRiaBaseTextToObjectParamArraySequence;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

/**
 * Implements basic deserialization from XML format for classes that are implemented using jackson library.
 *
 */
public class MisaRiaXMLToObjectParamArraySequenceJacksonImpl extends MisaRiaBaseTextToObjectParamArraySequence implements MisaRiaParamArraySequence {
    /**
     * Protected so subclasses can swap it. getConverter returns it unchanged, so the one created
     * in the constructor serves every argument of every call.
     */
    protected MisaRiaStringToObjectConverter converter;

    /**
     * Constructor that gets basic deserialization from XML format using jackson library.
     *
     * @param xmlMapper used for deserialization.
     */
    public MisaRiaXMLToObjectParamArraySequenceJacksonImpl(XmlMapper xmlMapper) {
        converter = new MisaRiaJacksonXMLToObjectConverterImpl(xmlMapper);
    }

    @Override
    protected MisaRiaStringToObjectConverter getConverter() {
        return converter;
    }
}
