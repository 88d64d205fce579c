/*
 * Acts as a param-array sequence step that turns objects into XML text. The object-to-text base
 * class does the sequencing, and this subclass only supplies the converter that the base class
 * asks for through getConverter.
 */
package com.misaria.impl.service.sequence.xstream.impl.xml.paramarray;

import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.xstream.impl.xml.MisaRiaXStreamObjectToXMLConverterImpl;
import com.misaria.impl.service.sequence.base.paramarray.MisaRiaBaseObjectToTextParamArraySequence;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;
import com.thoughtworks.xstream.XStream;

public class MisaRiaObjectToXMLParamArraySequenceXStreamImpl extends MisaRiaBaseObjectToTextParamArraySequence implements
        MisaRiaParamArraySequence{

    protected MisaRiaObjectToStringConverter converter = null;

    public MisaRiaObjectToXMLParamArraySequenceXStreamImpl(XStream xStream) {
        // The converter is built once here from the given XStream, so every call on this instance
        // shares that one XStream configuration.
        converter = new MisaRiaXStreamObjectToXMLConverterImpl(xStream);
    }

    @Override
    protected MisaRiaObjectToStringConverter getConverter() {
        return converter;
    }

}
