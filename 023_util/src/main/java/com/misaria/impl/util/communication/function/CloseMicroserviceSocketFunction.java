/*
 * Contract for closing a socket that was used to talk to a microservice.
 */
package com.misaria.impl.util.communication.function;

import java.net.Socket;

public interface CloseMicroserviceSocketFunction
{
	public void closeSocket( Socket socket );
}
