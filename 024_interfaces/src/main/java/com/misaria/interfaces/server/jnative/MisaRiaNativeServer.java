/*
 * Adds socket and thread-pool settings to the server life-cycle. Each setter belongs before start,
 * because the settings are read when the server starts. The entry point set here handles every
 * accepted connection.
 */
package com.misaria.interfaces.server.jnative;

import com.misaria.interfaces.entrypoint.MisaRiaEntryPoint;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.server.MisaRiaServer;

/**
 * Socket server that accepts connections on its port and runs its entry point for each of them
 * on a pool of threadPoolSize threads. The settings are read when the server starts.
 */
public interface MisaRiaNativeServer extends MisaRiaServer {

    void setMisaRiaEntryPoint(MisaRiaEntryPoint misaRiaEntryPoint);

    /**
     * Kind of the entry point this server runs.
     */
    MisaRiaEntryPointType getMisaRiaEntryPointType();

    void setThreadPoolSize(int threadPoolSize);

    void setBacklog(int backlog);

    /**
     * Accept timeout of the listening socket, in milliseconds.
     */
    void setReadTimeout(int readTimeout);

    /**
     * Returns the accept timeout in milliseconds as it was given to setReadTimeout.
     */
    int getReadTimeout();

    void setReceiveBufferSize(int receiveBufferSize);

    void setReuseAddress(boolean reuseAddress);

    /**
     * Time a request may run before its socket and thread are counted as overdue, in milliseconds.
     */
    void setThreadExecutingTimeOut(int threadExecutingTimeOut);

    /**
     * Works together with threadExecutingTimeOut, which sets the point at which a running request
     * counts as overdue.
     */
    boolean isDestroyThreadOnTimeout();

    void setDestroyThreadOnTimeout(boolean destroyThreadOnTimeout);
}
