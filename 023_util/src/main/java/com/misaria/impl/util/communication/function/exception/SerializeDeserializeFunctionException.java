/*
 * Checked exception raised when serializing or deserializing fails, optionally wrapping the cause.
 */
package com.misaria.impl.util.communication.function.exception;

public class SerializeDeserializeFunctionException extends Exception
{

	public SerializeDeserializeFunctionException( String message )
	{
		super( message );
	}
	
	public SerializeDeserializeFunctionException( String message, Throwable t )
	{
		super( message, t );
	}
	
}
