/*
 * Serializes call arguments to JSON by handing the given Jackson ObjectMapper to a
 * MisaRiaJacksonObjectToJsonConverterImpl, which the object-to-text base sequence uses for each
 * argument. The mapper's configuration therefore decides the JSON produced. The single converter
 * built here is reused for all calls.
 */
package com.misaria.impl.service.sequence.jackson.impl.json.paramarray;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.jackson.impl.json.MisaRiaJacksonObjectToJsonConverterImpl;
import com.misaria.impl.service.sequence.base.paramarray.MisaRiaBaseObjectToTextParamArraySequence;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

/**
 * Implements basic serialization to JSON format for classes that are implemented using jackson library.
 *
 */
public class MisaRiaObjectToJsonParamArraySequenceJacksonImpl extends MisaRiaBaseObjectToTextParamArraySequence implements MisaRiaParamArraySequence {
    /**
     * Protected so subclasses can swap it. getConverter returns it unchanged, so the one created
     * in the constructor serves every argument of every call.
     */
    protected MisaRiaObjectToStringConverter converter;

    /**
     * Constructor that gets basic mechanism for converting object to JSON using jackson library.
     *
     * @param objectMapper used for serialization.
     */
    public MisaRiaObjectToJsonParamArraySequenceJacksonImpl(ObjectMapper objectMapper) {
        converter = new MisaRiaJacksonObjectToJsonConverterImpl(objectMapper);
    }

    @Override
    protected MisaRiaObjectToStringConverter getConverter() {
        return converter;
    }
}
