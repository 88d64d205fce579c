/*
 * Contract of the per-connection handler behind a native server: the server configures it through
 * the setters, calls start before serving and stop after, and in between hands it each accepted
 * socket on a pool thread, so doEntry may be entered by several threads.
 */
package com.misaria.interfaces.entrypoint;

import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;

import java.net.Socket;

/**
 * Handler of the connections a native server accepts: the server calls doEntry on one of its
 * pool threads for every accepted socket. start and stop bracket the server's life.
 */
public interface MisaRiaEntryPoint {

    /**
     * Serves one accepted connection; serverName is the name of the server that accepted it.
     */
    void doEntry(Socket socket, String serverName);

    MisaRiaEntryPointType getMisaRiaEntryPointType();

    /**
     * The kind can be set, so what getMisaRiaEntryPointType reports is whatever was set last, not
     * something fixed by the implementing class.
     */
    void setMisaRiaEntryPointType(MisaRiaEntryPointType misaRiaEntryPointType);

    /**
     * Chooses how the input passed to the microservices is serialized (see MisaRiaSerializationType).
     */
    void setSerializationType(MisaRiaSerializationType misaRiaSerializationType);

    /**
     * Getter for the value of setSerializationType, although its name adds the MisaRia prefix that
     * the setter lacks.
     */
    MisaRiaSerializationType getMisaRiaSerializationType();

    /**
     * Processor that runs the calls of a microservice entry point; main-server entry points ignore it.
     */
    void setMisaRiaServiceProcessor(MisaRiaServiceProcessor misaRiaServiceProcessor);

    /**
     * When set, error replies do not carry the error messages.
     */
    void setSilentErrorMessageMode(boolean isSilentErrorMessageMode);

    /**
     * When set, error replies do not carry the stack traces.
     */
    void setSilentStackTraceMode(boolean isSilentStackTraceMode);

    void start();

    void stop();
}
