/*
 * Acts as a param-array sequence step that turns XML text into objects. The text-to-object base
 * class does the sequencing, and this subclass only supplies the converter that the base class
 * asks for through getConverter.
 */
package com.misaria.impl.service.sequence.xstream.impl.xml.paramarray;

import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.converter.xstream.impl.xml.MisaRiaXStreamXMLToObjectConverterImpl;
import com.misaria.impl.service.sequence.base.paramarray.MisaRiaBaseTextToObjectParamArraySequence;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;
import com.thoughtworks.xstream.XStream;

public class MisaRiaXMLToObjectParamArraySequenceXStreamImpl extends MisaRiaBaseTextToObjectParamArraySequence implements
        MisaRiaParamArraySequence{

    protected MisaRiaStringToObjectConverter converter = null;

    public MisaRiaXMLToObjectParamArraySequenceXStreamImpl(XStream xStream) {
        // The converter is built once here from the given XStream, so every call on this instance
        // shares that one XStream configuration.
        converter = new MisaRiaXStreamXMLToObjectConverterImpl(xStream);
    }

    @Override
    protected MisaRiaStringToObjectConverter getConverter() {
        return converter;
    }
}
