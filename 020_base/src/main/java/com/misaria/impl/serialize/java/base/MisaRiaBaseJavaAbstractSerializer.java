/*
 * Base for Java serializers: the parameter-object overload tags the input with the subclass's
 * serializer name, then serializes that input object itself through the abstract method.
 */
package com.misaria.impl.serialize.java.base;

import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

public abstract class MisaRiaBaseJavaAbstractSerializer implements MisaRiaSerializer {


	public abstract byte[] serialize(Object obj, Object... params) throws MisaRiaSerializeException;

	public byte[] serialize(MisaRiaInputParameter misaRiaInputParameter)
			throws MisaRiaSerializeException {

		misaRiaInputParameter.setSerializerName(getSerializerName());

		// Java passes this null as the whole params array, so implementations get null, not an
		// empty array.
		return serialize(misaRiaInputParameter, null);
	}

	public abstract <T> T deserialize(byte[] bytes, Object... params)
			throws MisaRiaSerializeException ;

	public abstract String getSerializerName();

}
