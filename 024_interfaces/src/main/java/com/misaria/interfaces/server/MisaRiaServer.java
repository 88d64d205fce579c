/*
 * Life-cycle shared by native and servlet servers: start, then one of the two begin-stop calls,
 * then commitStop. The port and thread counts can be read at any point in between.
 */
package com.misaria.interfaces.server;

import com.misaria.interfaces.server.exception.MisaRiaServerException;

/**
 * A server of the main server or of a microservice, listening on one port. It is stopped in two
 * steps: beginStop (or beginStopForce) stops taking new work, commitStop frees what is left.
 */
public interface MisaRiaServer {

    void start() throws MisaRiaServerException;

    /**
     * Stops taking new work and waits up to getWaitToShutdownThreadsOnStop ms for running requests.
     */
    void beginStop() throws MisaRiaServerException;

    /**
     * Stops taking new work with only a short wait for running requests.
     */
    void beginStopForce() throws MisaRiaServerException;

    /**
     * Follows beginStop or beginStopForce, so new work has already stopped before what is left is
     * freed.
     */
    void commitStop() throws MisaRiaServerException;

    String getName();

    int getPort();

    void setPort(int port);

    long getActiveThreads();

    long getMaxAvailableThreads();

    /**
     * Whether stopping waits for running requests to end; it pairs with the wait limit in
     * milliseconds set further down.
     */
    boolean isWaitForFinishExecuteAllRequests();

    void setWaitForFinishExecuteAllRequests(boolean waitForFinishExecuteAllRequests);

    int getWaitToShutdownThreadsOnStop();

    void setWaitToShutdownThreadsOnStop(int waitToShutdownThreadsOnStop);
}
