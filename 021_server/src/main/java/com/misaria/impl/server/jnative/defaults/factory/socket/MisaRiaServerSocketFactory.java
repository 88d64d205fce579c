/*
 * Contract for producing a ready ServerSocket, where any failure to create it is reported as one
 * checked factory exception.
 */
package com.misaria.impl.server.jnative.defaults.factory.socket;

import com.misaria.impl.server.jnative.defaults.factory.socket.exception.MisaRiaServerSocketFactoryException;

import java.net.ServerSocket;

public interface MisaRiaServerSocketFactory {
    public ServerSocket produceServerSocket() throws MisaRiaServerSocketFactoryException;
}
