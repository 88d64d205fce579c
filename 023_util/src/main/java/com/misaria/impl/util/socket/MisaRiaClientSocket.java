/*
 * A Socket subclass with only two constructors: an unconnected default one, and one that passes a
 * caller-supplied SocketImpl to the base Socket.
 */
package com.misaria.impl.util.socket;

import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * Plain client socket that also lets callers supply their own SocketImpl.
 */
public class MisaRiaClientSocket extends Socket {

    public MisaRiaClientSocket() {
        super();
    }

    public MisaRiaClientSocket(SocketImpl socketImpl) throws SocketException {
        super(socketImpl);
    }
}
