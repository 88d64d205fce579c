/*
 * Checked exception for the case where no input data is available; it carries a message and, if
 * given, the wrapped cause.
 */
package com.misaria.impl.util.communication.exception;

public class MisaRiaCommunicationProtocolUtilNoInputDataAvailableException extends Exception
{
	public MisaRiaCommunicationProtocolUtilNoInputDataAvailableException( String message )
	{
		super( message );
	}
	
	public MisaRiaCommunicationProtocolUtilNoInputDataAvailableException( String message, Throwable t )
	{
		super( message, t );
	}
}
