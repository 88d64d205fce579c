/*
 * TLS socket factory that must be set up through initialize with an SSLSocketFactory before use.
 * Until then getInstance returns null and the flag stays false. produceOpenSocket connects first
 * and then turns on HTTPS-style hostname checking. It applies the read timeout only when it is
 * positive and then runs the handshake, so a caller only ever gets a socket that has already
 * finished the handshake. Every failure on the way is wrapped in one factory exception that lists
 * the address, port and both timeouts.
 */
package com.misaria.impl.util.communication.factory.socket.impl.ssl;

import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilSocketFactoryException;
import com.misaria.impl.util.communication.factory.socket.MisaRiaCommunicationProtocolUtilSocketFactory;

import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MisaRiaSSLCommunicationProtocolUtilSocketFactoryImpl implements MisaRiaCommunicationProtocolUtilSocketFactory
{
	private static MisaRiaSSLCommunicationProtocolUtilSocketFactoryImpl instance;
	private static boolean isInitialized;
	private SSLSocketFactory sslSocketFactory;
	
	static
	{
		isInitialized = false;
	}
	
	public static void initialize( SSLSocketFactory sslSocketFactory )
	{
		// Each call replaces the shared instance, so a later initialize swaps the SSLSocketFactory
		// for every caller of getInstance that comes after it.
		instance = new MisaRiaSSLCommunicationProtocolUtilSocketFactoryImpl( sslSocketFactory );
		isInitialized = true;
	}
	
	public static MisaRiaCommunicationProtocolUtilSocketFactory getInstance()
	{
		return instance;
	}
	
	private MisaRiaSSLCommunicationProtocolUtilSocketFactoryImpl( SSLSocketFactory sslSocketFactory )
	{
		this.sslSocketFactory = sslSocketFactory;
	}

	/*
	 * it requires that factory must be initialized
	 */
	@Override
	public Socket produceOpenSocket( String address, int port, int socketConnectionTimeout, int readTimeout ) throws MisaRiaCommunicationProtocolUtilSocketFactoryException
	{
		if( !isInitialized )
		{
			throw new MisaRiaCommunicationProtocolUtilSocketFactoryException( "factory was not initialized, initialize them first" );
		}
		
		SSLSocket socket = null;
		try
		{
			// The socket is created unconnected so that connect can be given its own timeout,
			// separate from the read timeout.
			socket = (SSLSocket) sslSocketFactory.createSocket();
			socket.connect( new InetSocketAddress( address, port ), socketConnectionTimeout );
			SSLParameters sslParameters = socket.getSSLParameters();
			// Setting the "HTTPS" endpoint identification algorithm makes the handshake check the
			// server certificate against the host name. It has to happen before startHandshake to
			// take effect.
			sslParameters.setEndpointIdentificationAlgorithm( "HTTPS" );
			socket.setSSLParameters( sslParameters );
			// A value of zero or below leaves the socket's default read timeout in place.
			if( readTimeout > 0 )
			{
				socket.setSoTimeout( readTimeout );
			}
			// The read timeout is already set here, so the handshake's reads are bounded by it
			// too.
			socket.startHandshake();
			return socket;
		}
		catch( Throwable t )
		{
			throw new MisaRiaCommunicationProtocolUtilSocketFactoryException( "can not connect by client socket described by address:" + address +", port:" + port + ", connection timeout:" + 
					socketConnectionTimeout + ", read timeout:" + readTimeout + ". One of the reasons may be that you are trying to connect to the non ssl port but your client sends an ssl connection - error caused by:", t );
		}
	}
	
}
