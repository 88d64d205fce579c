/*
 * Defines byte conversion with a varargs params list for whatever options an implementation needs,
 * plus a separate overload just for input parameters.
 */
package com.misaria.interfaces.serialize;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

/**
 * Turns objects into bytes and back; the same kind of serializer must be used on both ends.
 */
public interface MisaRiaSerializer {

    byte[] serialize(Object objectToSerialize, Object... params) throws MisaRiaSerializeException;

    byte[] serialize(MisaRiaInputParameter misaRiaInputParameter) throws MisaRiaSerializeException;

    <T> T deserialize(byte[] bytes, Object... params) throws MisaRiaSerializeException;

    /**
     * The serializer's name, which lets a caller check that both ends use the same kind.
     */
    String getSerializerName();
}
