/*
 * Kinds of communication input; each constant's name string is the same as its identifier.
 */
package com.misaria.impl.util.communication.input.type;

public enum CommunicationInputType
{
	PUBLISH_SUBSCRIBER( "PUBLISH_SUBSCRIBER" ),
	QUEUE( "QUEUE" );
	
	private String name;
	
	CommunicationInputType( String name )
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
