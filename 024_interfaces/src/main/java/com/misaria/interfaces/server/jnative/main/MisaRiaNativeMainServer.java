/*
 * Adds an index so the main server can tell which of its entry points this server runs; the index
 * is set once and then read back.
 */
package com.misaria.interfaces.server.jnative.main;

import com.misaria.interfaces.server.jnative.MisaRiaNativeServer;

/**
 * Native server of the main server, which keeps the index of its entry point among the main
 * server's entry points.
 */
public interface MisaRiaNativeMainServer extends MisaRiaNativeServer {

    void setEntryPointIndex(int index);

    int getEntryPointIndex();
}
