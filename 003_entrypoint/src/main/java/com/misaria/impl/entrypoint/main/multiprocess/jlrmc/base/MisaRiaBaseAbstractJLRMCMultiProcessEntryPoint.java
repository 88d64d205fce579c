/*
 * Reads one whole message from an accepted socket, builds a text form of its bytes and hands the
 * socket, the bytes and the text to the subclass's doBinaryInternalEntry. If anything throws, this
 * class logs it and closes the socket. After a normal return the socket stays open and the
 * subclass is responsible for it.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.base;

import com.misaria.impl.entrypoint.main.multiprocess.base.MisaRiaBaseAbstractMultiProcessEntryPoint;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.Socket;

public abstract class MisaRiaBaseAbstractJLRMCMultiProcessEntryPoint extends MisaRiaBaseAbstractMultiProcessEntryPoint {

    public MisaRiaBaseAbstractJLRMCMultiProcessEntryPoint(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
    }

    @Override
    public void doInternalEntry(Socket socket) {
        boolean wasDoBinaryInternalEntry = false;
        boolean wasError = false;

        try {
            byte bytesArray[] = this.getByteArrayFromInputStream(socket);
            // The single message is wrapped as a one-element array of arrays; the builder holds
            // the text that subclasses parse for header fields.
            StringBuilder stringBuilder = MisaRiaUtil.getStringBuilderFromByteArray(new byte[][]{bytesArray});
            this.doBinaryInternalEntry(socket, bytesArray, stringBuilder);
            wasDoBinaryInternalEntry = true;
        } catch (Throwable th) {
            this.misaRiaLogger.log(1, LogMode.ERROR, "unexpected error occurred during invoke doBinaryInternalEntry,error details:", th);
            wasError = true;
        } finally {
            // wasDoBinaryInternalEntry is set only after the subclass call returns, so any
            // throwable, including one raised inside doBinaryInternalEntry, leads here to a close.
            if (wasError && !wasDoBinaryInternalEntry) {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            }
        }
    }

    /**
     * Protected, so a subclass can replace how the message is read from the socket's stream.
     */
    protected byte[] getByteArrayFromInputStream(Socket socket) throws Throwable {
        return MisaRiaCommunicationProtocolUtil.getByteArrayFromInputStreamBasedOnIntMessageSize(socket);
    }

    /**
     * Receives the raw message bytes and their text form. When it returns without throwing, the
     * socket is left open for the implementation to finish with.
     */
    public abstract void doBinaryInternalEntry(final Socket socket, final byte[] misaRiaInputParameterAsByteArray, final StringBuilder misaRiaInputParameterAsUTF8String);
}
