/*
 * Serializes call arguments to XML by plugging a MisaRiaDefaultObjectToXMLConverterImpl into the
 * object-to-text base sequence, which asks getConverter for it once per argument. The converter is
 * built once in the constructor and reused for every call.
 */
package com.misaria.impl.service.sequence.defaults.impl.xml.paramarray;

import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.defaults.impl.xml.MisaRiaDefaultObjectToXMLConverterImpl;
import com.misaria.impl.service.sequence.base.paramarray.MisaRiaBaseObjectToTextParamArraySequence;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

/**
 * Implements basic serialization to XML format for classes that are implemented using built in java mechanism.
 *
 */
public class MisaRiaObjectToXMLParamArraySequenceDefaultImpl extends MisaRiaBaseObjectToTextParamArraySequence implements MisaRiaParamArraySequence {
    /**
     * Protected so subclasses can replace it. getConverter returns whatever this field holds, so
     * it must not be null when sequence runs.
     */
    protected MisaRiaObjectToStringConverter converter;

    /**
     * Constructor that gets basic serializer to XML using build in java mechanism.
     */
    public MisaRiaObjectToXMLParamArraySequenceDefaultImpl() {
        converter = new MisaRiaDefaultObjectToXMLConverterImpl();
    }

    @Override
    protected MisaRiaObjectToStringConverter getConverter() {
        return converter;
    }
}
