/*
 * Checked exception for the case where there is no connection; it carries a message and, if given,
 * the wrapped cause.
 */
package com.misaria.impl.util.communication.exception;

public class MisaRiaCommunicationProtocolUtilNotConnectedException extends Exception
{
	public MisaRiaCommunicationProtocolUtilNotConnectedException( String message )
	{
		super( message );
	}
	
	public MisaRiaCommunicationProtocolUtilNotConnectedException( String message, Throwable t )
	{
		super( message, t );
	}
}
