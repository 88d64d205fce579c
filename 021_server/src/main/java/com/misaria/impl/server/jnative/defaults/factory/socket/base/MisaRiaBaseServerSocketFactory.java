/*
 * Holds the listen settings shared by the server socket factories, filled through the setters and
 * read by a subclass when it binds. Every field starts at its Java default (0, false or null), so
 * any setting never set leaves the socket as ServerSocket creates it.
 */
package com.misaria.impl.server.jnative.defaults.factory.socket.base;

import com.misaria.impl.server.jnative.defaults.factory.socket.MisaRiaServerSocketFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

/**
 * Settings shared by the server socket factories. A subclass binds the socket on port with
 * backlog and then applies the other settings with setOtherPropertiesToSocket.
 */
public abstract class MisaRiaBaseServerSocketFactory implements MisaRiaServerSocketFactory {

    /**
     * With port 0 the system picks a free port at bind time; the server test relies on this and
     * reads the chosen port back with getLocalPort.
     */
    protected int port;
    protected int backlog;
    /**
     * Milliseconds; once given to setSoTimeout, it limits how long accept blocks before it throws
     * SocketTimeoutException.
     */
    protected int readTimeout;
    protected int receiveBufferSize;
    protected boolean reuseAddress;
    // null binds all local addresses
    protected InetAddress bindAddress;

    /**
     * Accept timeout and receive buffer size are applied only when positive, reuse address only
     * when set (otherwise the socket keeps the JVM's default).
     */
    protected void setOtherPropertiesToSocket(ServerSocket serverSocket) throws SocketException {
        // Zero and negative values both skip the call: 0 would mean no limit anyway, and
        // setSoTimeout throws IllegalArgumentException on a negative value.
        if (readTimeout > 0) {
            serverSocket.setSoTimeout(readTimeout);
        }
        // setReceiveBufferSize throws IllegalArgumentException for 0 or less, so this guard keeps
        // an unset size from failing the bind.
        if (receiveBufferSize > 0) {
            serverSocket.setReceiveBufferSize(receiveBufferSize);
        }
        // false never calls setReuseAddress(false), so a socket whose platform default is on stays
        // on.
        if (reuseAddress) {
            serverSocket.setReuseAddress(true);
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public void setReuseAddress(boolean reuseAddress) {
        this.reuseAddress = reuseAddress;
    }

    public void setBindAddress(InetAddress bindAddress) {
        this.bindAddress = bindAddress;
    }
}
