/*
 * The default entry-point serialization strategy, which adds no wrapping. Outgoing bytes pass
 * through untouched, and incoming bytes must already be one serialized MisaRiaInputParameter. The
 * serializer comes from the system container, so its format decides what deserialize accepts.
 */
package com.misaria.impl.entrypoint.streategy.serialization.impl.defaults;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.entrypoint.strategy.serialization.MisaRiaEntryPointSerializationStrategy;
import com.misaria.interfaces.entrypoint.strategy.serialization.exception.MisaRiaEntryPointSerializationStrategyException;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

public class MisaRiaDefaultEntryPointSerializationStrategyImpl implements MisaRiaEntryPointSerializationStrategy {
    private MisaRiaSerializer misaRiaSerializer;

    public MisaRiaDefaultEntryPointSerializationStrategyImpl() {
        this.misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
    }

    @Override
    public byte[] serialize(byte[] byteBufferToSerialize, String serverName) throws MisaRiaEntryPointSerializationStrategyException {
        // Returns the same array reference it was given; serverName plays no part in the result.
        return byteBufferToSerialize;
    }

    public MisaRiaInputParameter deserialize(byte[] byteBufferToDeserialize) throws MisaRiaEntryPointSerializationStrategyException {
        try {
            // Only MisaRiaSerializeException is translated; if the bytes decode to another type,
            // the ClassCastException from the cast reaches the caller unwrapped.
            MisaRiaInputParameter misaRiaInputParameter = (MisaRiaInputParameter) this.misaRiaSerializer.deserialize(byteBufferToDeserialize, null);
            return misaRiaInputParameter;
        } catch (MisaRiaSerializeException e) {
            throw new MisaRiaEntryPointSerializationStrategyException("an error occurred during deserialize caused by:", e);
        }
    }
}
