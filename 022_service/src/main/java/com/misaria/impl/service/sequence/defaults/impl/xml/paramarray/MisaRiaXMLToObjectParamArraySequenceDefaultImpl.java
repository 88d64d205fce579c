/*
 * Deserializes XML call arguments by plugging a MisaRiaDefaultXMLToObjectConverterImpl into the
 * text-to-object base sequence. That base class works out each target parameter type from the
 * invoked method. The converter is built once in the constructor and reused for every call.
 */
package com.misaria.impl.service.sequence.defaults.impl.xml.paramarray;

import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.converter.defaults.impl.xml.MisaRiaDefaultXMLToObjectConverterImpl;
import com.misaria.impl.service.sequence.base.paramarray.MisaRiaBaseTextToObjectParamArraySequence;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

/**
 * Implements basic deserialization from XML format for classes that are implemented using built in java mechanism.
 *
 */
public class MisaRiaXMLToObjectParamArraySequenceDefaultImpl extends MisaRiaBaseTextToObjectParamArraySequence implements MisaRiaParamArraySequence {
    /**
     * Protected so subclasses can replace it. getConverter returns whatever this field holds, so
     * it must not be null when sequence runs.
     */
    protected MisaRiaStringToObjectConverter converter;

    /**
     * Constructor that gets basic deserialization from XML format using build in java mechanism.
     */
    public MisaRiaXMLToObjectParamArraySequenceDefaultImpl() {
        converter = new MisaRiaDefaultXMLToObjectConverterImpl();
    }

    @Override
    protected MisaRiaStringToObjectConverter getConverter() {
        return converter;
    }
}
