/*
 * Turns objects into FST byte arrays and back through one eagerly created instance. Both serialize
 * and deserialize take the calling thread's FSTConfiguration from a static ThreadLocal, so threads
 * share the instance but never a configuration. Every failure is rethrown as
 * MisaRiaSerializeException with the original as cause, and the extra params are ignored.
 */
package com.misaria.impl.serialize;

import com.misaria.impl.serialize.base.MisaRiaBaseFstAbstractSerializer;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

import org.nustaq.serialization.FSTConfiguration;

/**
 * performs serialization using <a href=
 * "https://github.com/RuedigerMoeller/fast-serialization">https://github.com/RuedigerMoeller/fast-serialization</a>
 * library<br/>
 * <p>
 * <pre>
 * usage:
 * -to serialize object you should call method {@link MisaRiaFSTSerializerImpl#serialize(Object, Object...)}
 * </pre>
 */
public class MisaRiaFSTSerializerImpl extends MisaRiaBaseFstAbstractSerializer
{
 /**
  * Built on a thread's first conf.get() and reused by every later call on that thread, so each
  * pooled thread keeps its own configuration.
  */
 static ThreadLocal<FSTConfiguration> conf = new ThreadLocal<FSTConfiguration>()
    {
        @Override
        public FSTConfiguration initialValue()
        {
            FSTConfiguration fstConfiguration = FSTConfiguration.createDefaultConfiguration();

            return fstConfiguration;
        }
    };

	/**
	 * private constructor
	 */
	private MisaRiaFSTSerializerImpl()
	{

	}

	/**
	 * single and only instance of serializer
	 */
	private static MisaRiaFSTSerializerImpl instance = new MisaRiaFSTSerializerImpl();

	/**
	 * @return the single instance of this serializer
	 */
	public static MisaRiaFSTSerializerImpl getInstance()
	{
		return instance;
	}

	/**
	 * perform serialization of the given object
	 *
	 * @param objectToSerialize object to be serialized
	 * @param params not used for this serializer
	 * @return byte arrays representing serialized object
	 * @throws MisaRiaSerializeException if unable to serialize
	 */
	@Override
	public byte[] serialize(Object objectToSerialize, Object... params) throws MisaRiaSerializeException
	{
		try
		{
		    FSTConfiguration fstConfiguration = conf.get();

		    // Writes the whole object graph reachable from the argument into a new array.
		    byte[] objectAsByteArray = fstConfiguration.asByteArray(objectToSerialize);

		    return objectAsByteArray;
		}
		catch (Throwable th)
		{
			// Catching Throwable also wraps Errors, so callers only ever see
			// MisaRiaSerializeException, with the cause kept.
			throw new MisaRiaSerializeException("an error occurred during serialize object caused by:", th);
		}
	}

	/**
	 * serializes the output parameter by calling the generic serialize method
	 *
	 * @throws MisaRiaSerializeException if unable to serialize
	 */
	public byte[] serialize(MisaRiaOutputParameter misaRiaOutputParameter) throws MisaRiaSerializeException
	{
		// Two arguments select the varargs serialize, with null passed as the params array itself;
		// unlike the input-parameter overload, no serializer name is set.
		byte[] misaRiaOutputParameterAsByteArray = serialize(misaRiaOutputParameter, null);

		return misaRiaOutputParameterAsByteArray;
	}

	/**
	 * deserializes the buffer and casts the result, parameters are not used for this serializer
	 *
	 * @throws MisaRiaSerializeException if unable to deserialize
	 */
	@Override
	public <T> T deserialize(byte[] byteBufferToDeserialize, Object... params) throws MisaRiaSerializeException
	{
		try
		{
	        FSTConfiguration fstConfiguration = conf.get();

	        // Reads one object from the start of the buffer; this code does not check for trailing
	        // bytes.
	        Object deserializedObject = fstConfiguration.getObjectInput(byteBufferToDeserialize).readObject();

			// The cast to T is erased, so a wrong target type fails with ClassCastException at the
			// caller's assignment, outside this try and unwrapped.
			return (T) deserializedObject;
		}
		catch (Throwable th)
		{
			throw new MisaRiaSerializeException("an error occurred during deserialize object caused by:", th);
		}
	}


	/**
	 * @return classname of this serializer
	 */
	@Override
	public String getSerializerName()
	{
		// This runtime class name is what the base class stores into each MisaRiaInputParameter.
		return this.getClass().getName();
	}
}
