/*
 * Round-trips input and output parameters through the shared FST serializer instance and checks
 * that fields, nested arrays and the locale survive. Unreadable bytes must come back as
 * MisaRiaSerializeException.
 */
package com.misaria.impl.serialize;

import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MisaRiaFSTSerializerImplTest {

    /**
     * The serializer is a shared instance, the same one for every test.
     */
    private final MisaRiaFSTSerializerImpl serializer = MisaRiaFSTSerializerImpl.getInstance();

    @Test
    void inputParameterRoundTripCarriesTheSerializerName() throws Exception {
        MisaRiaInputParameter input = new MisaRiaInputParameter();
        input.setApplicationName("sample");
        input.setServiceName("sampleService");
        input.setMethodName("add");
        input.setParamArray(new Object[]{2, "x", new int[]{1, 2}});
        input.setLocale(Locale.GERMANY);

        // The serializer name is never set on the input, so it is filled in by the round trip
        // itself.
        MisaRiaInputParameter back = serializer.deserialize(serializer.serialize(input));

        assertEquals(MisaRiaFSTSerializerImpl.class.getName(), back.getSerializerName());
        assertEquals("sampleService", back.getServiceName());
        assertEquals(Locale.GERMANY, back.getLocale());
        // A primitive array nested inside the Object[] keeps its type, so the cast to int[] works
        // after deserializing.
        assertArrayEquals(new int[]{1, 2}, (int[]) back.getParamArray()[2]);
    }

    @Test
    void outputParameterWithExceptionModelRoundTrip() throws Exception {
        MisaRiaExceptionModel model = new MisaRiaExceptionModel();
        model.setErrorCode("code.001");
        MisaRiaOutputParameter output = new MisaRiaOutputParameter();
        output.setExecutedServiceError(true);
        // The exception model travels nested inside the output parameter; its error code is
        // checked after the round trip.
        output.setMisaRiaExceptionModel(model);

        MisaRiaOutputParameter back = serializer.deserialize(serializer.serialize(output));

        assertTrue(back.isExecutedServiceError());
        assertEquals("code.001", back.getMisaRiaExceptionModel().getErrorCode());
    }

    @Test
    void brokenBytesAreReportedAsSerializeException() {
        // Three arbitrary bytes are no valid serialized form, and the failure must surface as
        // MisaRiaSerializeException.
        assertThrows(MisaRiaSerializeException.class, () -> serializer.deserialize(new byte[]{1, 2, 3}));
    }
}
