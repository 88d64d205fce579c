/*
 * Output side of an entry point; the process manager's doProcess uses it to answer the client.
 */
package com.misaria.interfaces.entrypoint.converter;

import java.io.IOException;
import java.net.Socket;

/**
 * Turns the serialized MisaRiaOutputParameter a microservice answered into the chunks an entry
 * point's client expects (binary frame, HTTP response, ...) and writes them to the client socket.
 */
public interface MisaRiaOutputConverter {

    /**
     * Each inner array of the result is one chunk of the client answer.
     */
    byte[][] convertOutputObject(byte[] outputObjectByteArray);

    void writeToOutputStream(byte[] outputObjectByteArray, Socket socket) throws IOException;
}
