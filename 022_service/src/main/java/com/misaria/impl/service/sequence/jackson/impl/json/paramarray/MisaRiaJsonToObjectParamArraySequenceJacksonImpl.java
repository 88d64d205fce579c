/*
 * Deserializes JSON call arguments by handing the given Jackson ObjectMapper to a
 * MisaRiaJacksonJsonToObjectConverterImpl, which the text-to-object base sequence uses for every
 * argument. The mapper's configuration therefore decides how each string is read. The single
 * converter built here is reused for all calls.
 */
package com.misaria.impl.service.sequence.jackson.impl.json.paramarray;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.converter.jackson.impl.json.MisaRiaJacksonJsonToObjectConverterImpl;
import com.misaria.impl.service.sequence.base.paramarray.MisaRiaBaseTextToObjectParamArraySequence;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

/**
 * Implements basic deserialization from JSON format for classes that are implemented using jackson library.
 *
 */
public class MisaRiaJsonToObjectParamArraySequenceJacksonImpl extends MisaRiaBaseTextToObjectParamArraySequence implements MisaRiaParamArraySequence {
    /**
     * Protected so subclasses can swap it. getConverter returns it unchanged, so the one created
     * in the constructor serves every argument of every call.
     */
    protected MisaRiaStringToObjectConverter converter;

    /**
     * Constructor that gets basic deserialization from JSON format using jackson library.
     *
     * @param objectMapper used for deserialization.
     */
    public MisaRiaJsonToObjectParamArraySequenceJacksonImpl(ObjectMapper objectMapper) {
        converter = new MisaRiaJacksonJsonToObjectConverterImpl(objectMapper);
    }

    @Override
    protected MisaRiaStringToObjectConverter getConverter() {
        return converter;
    }
}
