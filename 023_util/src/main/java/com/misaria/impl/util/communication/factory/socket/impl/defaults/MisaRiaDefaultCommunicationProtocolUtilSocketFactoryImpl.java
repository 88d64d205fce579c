/*
 * Plain-socket factory, kept as one eagerly created instance. The private constructor means
 * callers can only reach it through getInstance, which needs no setup step. produceOpenSocket
 * hands all of its work to MisaRiaNetUtil.getOpenSocket. Only that helper's own checked exception
 * is turned into the factory exception, with the original kept as its cause.
 */
package com.misaria.impl.util.communication.factory.socket.impl.defaults;

import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilSocketFactoryException;
import com.misaria.impl.util.communication.factory.socket.MisaRiaCommunicationProtocolUtilSocketFactory;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.net.exception.MisaRiaNetUtilException;

import java.net.Socket;

public class MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl implements MisaRiaCommunicationProtocolUtilSocketFactory
{
	private static MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl instance = new MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl();
	
	public static MisaRiaCommunicationProtocolUtilSocketFactory getInstance()
	{
		return instance;
	}
	
	private MisaRiaDefaultCommunicationProtocolUtilSocketFactoryImpl()
	{
	}

	@Override
	public Socket produceOpenSocket( String address, int port, int socketConnectionTimeout, int readTimeout ) throws MisaRiaCommunicationProtocolUtilSocketFactoryException
	{
		try
		{
			return MisaRiaNetUtil.getOpenSocket( address, port, socketConnectionTimeout, readTimeout );
		}
		catch( MisaRiaNetUtilException e )
		{
			throw new MisaRiaCommunicationProtocolUtilSocketFactoryException( "an error occurred during opening socket caused by:", e );
		}
	}
	
}
