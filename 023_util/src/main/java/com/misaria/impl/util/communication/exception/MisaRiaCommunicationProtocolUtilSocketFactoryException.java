/*
 * Checked exception thrown by socket factories when they cannot produce an open socket, usually
 * wrapping the lower-level cause.
 */
package com.misaria.impl.util.communication.exception;

public class MisaRiaCommunicationProtocolUtilSocketFactoryException extends Exception
{

	public MisaRiaCommunicationProtocolUtilSocketFactoryException( String message )
	{
		super( message );
	}
	
	public MisaRiaCommunicationProtocolUtilSocketFactoryException( String message, Throwable t )
	{
		super( message, t );
	}
	
}
