/*
 * A strategy that adds a wrapping layer around a payload. serialize puts the caller's bytes and
 * the server name into an outer MisaRiaInputParameter. deserialize peels two layers: the outer
 * object, then the inner MisaRiaInputParameter held in its byte array. Both steps use the
 * serializer from the system container.
 */
package com.misaria.impl.entrypoint.streategy.serialization.impl.secure;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.entrypoint.strategy.serialization.MisaRiaEntryPointSerializationStrategy;
import com.misaria.interfaces.entrypoint.strategy.serialization.exception.MisaRiaEntryPointSerializationStrategyException;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

public class MisaRiaSecureEntryPointSerializationStrategyImpl implements MisaRiaEntryPointSerializationStrategy {

    private MisaRiaSerializer misaRiaSerializer;

    public MisaRiaSecureEntryPointSerializationStrategyImpl() {
        this.misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
    }

    @Override
    public byte[] serialize(byte[] byteBufferToSerialize, String serverName) throws MisaRiaEntryPointSerializationStrategyException {
        // For deserialize to reverse this, byteBufferToSerialize must itself be a serialized
        // MisaRiaInputParameter.
        MisaRiaInputParameter misaRiaInputParameter = new MisaRiaInputParameter();
        misaRiaInputParameter.setByteArray(byteBufferToSerialize);
        misaRiaInputParameter.setServerName(serverName);
        try {
            byte[] outputByteArray = this.misaRiaSerializer.serialize(misaRiaInputParameter);
            return outputByteArray;
        } catch (MisaRiaSerializeException e) {
            throw new MisaRiaEntryPointSerializationStrategyException("an error occurred during serializing secure object caused by:", e);
        }
    }

    public MisaRiaInputParameter deserialize(byte[] byteBufferToDeserialize) throws MisaRiaEntryPointSerializationStrategyException {
        try {
            // The outer layer carries only the server name and the still-encoded inner parameter.
            MisaRiaInputParameter misaRiaOuterInputParameter = (MisaRiaInputParameter) this.misaRiaSerializer.deserialize(byteBufferToDeserialize, null);
            byte[] innerMisaRiaInputParameterAsByteArray = misaRiaOuterInputParameter.getByteArray();
            // Example: an inner parameter P is serialized to bytes B, and serialize(B, "alpha")
            // yields O; deserialize(O) decodes O, then B, returning P.
            MisaRiaInputParameter misaRiaInnerInputParameter = (MisaRiaInputParameter) this.misaRiaSerializer.deserialize(innerMisaRiaInputParameterAsByteArray, null);
            // The outer name overwrites whatever name the inner parameter carried, so in that
            // example P comes back named "alpha".
            misaRiaInnerInputParameter.setServerName(misaRiaOuterInputParameter.getServerName());
            return misaRiaInnerInputParameter;
        } catch (MisaRiaSerializeException e) {
            // Serializer failures at either layer end up here; a wrong type at either cast throws
            // ClassCastException instead.
            throw new MisaRiaEntryPointSerializationStrategyException("an error occurred during secure wrapped object caused by:", e);
        }
    }
}
