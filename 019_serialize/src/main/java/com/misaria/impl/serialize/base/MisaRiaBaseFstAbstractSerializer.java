/*
 * Routes input parameters through the concrete serializer: the overload stamps the subclass's name
 * onto the parameter, then hands it to the subclass's generic serialize. Subclasses supply
 * serialize, deserialize and getSerializerName, so the name written always comes from the concrete
 * class in use.
 */
package com.misaria.impl.serialize.base;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

/**
 * this abstract layer wraps method serialize and deserialize defined by {@link MisaRiaSerializer}
 * and handles the input parameter as a special case for serialization
 */
public abstract class MisaRiaBaseFstAbstractSerializer implements MisaRiaSerializer
{
	/**
	 * perform serialization of the given object
	 *
	 * @param objectToSerialize object to be serialized
	 * @param params not used for this serializer
	 * @return byte arrays representing serialized object
	 * @throws MisaRiaSerializeException if unable to serialize
	 */
	public abstract byte[] serialize(Object objectToSerialize, Object... params) throws MisaRiaSerializeException;

	/**
	 * sets the serializer name on the input parameter and calls the generic serialize method
	 *
	 * @param misaRiaInputParameter the input parameter to be serialized
	 * @return a byte array that represent serialized input parameter
	 * @throws MisaRiaSerializeException if unable to serialize
	 */
	public byte[] serialize(MisaRiaInputParameter misaRiaInputParameter) throws MisaRiaSerializeException
	{
		// Changes the caller's object before serializing, so the name is part of the bytes and
		// stays set even if serialization then fails; a null parameter throws NullPointerException
		// here, not MisaRiaSerializeException.
		misaRiaInputParameter.setSerializerName(getSerializerName());

		// Two arguments select the abstract varargs serialize, with null as the params array
		// itself, so this overload does not call itself.
		return serialize(misaRiaInputParameter, null);
	}

	/**
	 * deserializes the buffer, parameters are not used for this serializer
	 *
	 * @param byteBufferToDeserialize byte buffer to deserialize
	 * @param params not used for this serializer
	 * @return an objet serialized
	 * @throws MisaRiaSerializeException if unable to deserialize
	 */
	public abstract <T> T deserialize(byte[] byteBufferToDeserialize, Object... params) throws MisaRiaSerializeException;

	/**
	 * a concrete serializer must return a name for itself
	 *
	 * @return classname of this serializer
	 */
	public abstract String getSerializerName();

}
