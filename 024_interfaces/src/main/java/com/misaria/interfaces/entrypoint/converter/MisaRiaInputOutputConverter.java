/*
 * Declares the same two methods as MisaRiaOutputConverter but is a separate type, so an instance
 * of one does not satisfy the other.
 */
package com.misaria.interfaces.entrypoint.converter;

import java.io.IOException;
import java.net.Socket;

/**
 * Older converter of the multi-process entry points: the same two steps as MisaRiaOutputConverter,
 * written with the int-size framing.
 */
public interface MisaRiaInputOutputConverter {

    byte[][] convertOutputObject(byte[] outputObjectByteArray);

    void writeToOutputStream(byte[] outputObjectByteArray, Socket socket) throws IOException;
}
