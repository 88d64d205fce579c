package com.misaria.impl.util.communication.function;

import java.net.Socket;

public interface OpenMicroserviceSocketFunction
{
	/**
	 * Address and port arrive as one string; any Throwable may escape.
	 */
	public Socket getSocket( String serviceAddressAndPort ) throws Throwable;
}
