/*
 * Contract for converting an object into a byte array and back, with failures reported through one
 * checked exception.
 */
package com.misaria.impl.util.communication.function;

import com.misaria.impl.util.communication.function.exception.SerializeDeserializeFunctionException;

public interface SerializeDeserializeFunction
{
	public byte[] serialize( Object objectToSerialize ) throws SerializeDeserializeFunctionException;
	public Object deserialize( byte[] bytesToDeserialize ) throws SerializeDeserializeFunctionException;
}
