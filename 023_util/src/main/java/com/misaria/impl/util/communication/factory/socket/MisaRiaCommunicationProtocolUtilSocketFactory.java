/*
 * Contract for producing a socket already connected to the given address and port, using a
 * connection timeout and a read timeout; failures come back as the factory exception.
 */
package com.misaria.impl.util.communication.factory.socket;

import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilSocketFactoryException;

import java.net.Socket;

public interface MisaRiaCommunicationProtocolUtilSocketFactory
{
	public Socket produceOpenSocket( String address, int port, int socketConnectionTimeout, int readTimeout ) throws MisaRiaCommunicationProtocolUtilSocketFactoryException;
}
