package com.misaria.impl.util.communication.function;

import java.net.Socket;

public interface OpenMicroserviceSocketFunction
{
	/**
	 * The microservice name arrives; any Throwable may escape.
	 */
	public Socket getSocket( String microserviceName ) throws Throwable;
}
