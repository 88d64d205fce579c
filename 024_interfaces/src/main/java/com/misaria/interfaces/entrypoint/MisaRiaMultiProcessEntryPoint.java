/*
 * Standalone interface, not a subtype of MisaRiaEntryPoint, so an instance of one kind cannot be
 * used in place of the other.
 */
package com.misaria.interfaces.entrypoint;

import com.misaria.interfaces.processor.MisaRiaServiceProcessor;

import java.net.Socket;

/**
 * Older main-server entry point, served with the one-argument doEntry through the older
 * (multi-process) process manager.
 */
public interface MisaRiaMultiProcessEntryPoint {

    /**
     * Takes no server name, unlike MisaRiaEntryPoint.doEntry.
     */
    void doEntry(Socket socket);

    void setMisaRiaServiceProcessor(MisaRiaServiceProcessor misaRiaServiceProcessor);

    void setSilentErrorMessageMode(boolean isSilentErrorMessageMode);

    void setSilentStackTraceMode(boolean isSilentStackTraceMode);

    void start();

    void stop();
}
