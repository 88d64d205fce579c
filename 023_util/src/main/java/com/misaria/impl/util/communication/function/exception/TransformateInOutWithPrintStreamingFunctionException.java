/*
 * Checked exception raised when the byte-array transformation fails; it can wrap the cause.
 */
package com.misaria.impl.util.communication.function.exception;

public class TransformateInOutWithPrintStreamingFunctionException extends Exception
{

	public TransformateInOutWithPrintStreamingFunctionException( String message )
	{
		super( message );
	}
	
	public TransformateInOutWithPrintStreamingFunctionException( String message, Throwable t )
	{
		super( message, t );
	}
	
}
