/*
 * Checked exception for the case where a read times out; it carries a message and, if given, the
 * wrapped cause.
 */
package com.misaria.impl.util.communication.exception;

public class MisaRiaCommunicationProtocolUtilReadTimeoutException extends Exception
{
	public MisaRiaCommunicationProtocolUtilReadTimeoutException( String message )
	{
		super( message );
	}
	
	public MisaRiaCommunicationProtocolUtilReadTimeoutException( String message, Throwable t )
	{
		super( message, t );
	}
	
}
