/*
 * serialize takes already-serialized input bytes plus the name of the accepting server and returns
 * the bytes to send; deserialize turns such bytes back into a MisaRiaInputParameter.
 */
package com.misaria.interfaces.entrypoint.strategy.serialization;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.entrypoint.strategy.serialization.exception.MisaRiaEntryPointSerializationStrategyException;

/**
 * How an entry point packs a serialized MisaRiaInputParameter before it goes to a microservice
 * (serialize) and unpacks it on the microservice side (deserialize).
 */
public interface MisaRiaEntryPointSerializationStrategy {

    byte[] serialize(byte[] byteBufferToSerialize, String serverName) throws MisaRiaEntryPointSerializationStrategyException;

    /**
     * Unlike serialize, this returns an object; failures are wrapped in the checked strategy
     * exception together with their cause.
     */
    MisaRiaInputParameter deserialize(byte[] byteBufferToDeserialize) throws MisaRiaEntryPointSerializationStrategyException;
}
