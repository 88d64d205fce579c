/*
 * Checked exception for the communication protocol utilities, carrying a message and, if given,
 * the cause it wraps.
 */
package com.misaria.impl.util.communication.exception;

public class MisaRiaCommunicationProtocolUtilException extends Exception
{
	
	public MisaRiaCommunicationProtocolUtilException( String message )
	{
		super( message );
	}
	
	public MisaRiaCommunicationProtocolUtilException( String message, Throwable t )
	{
		super( message, t );
	}
	
}
