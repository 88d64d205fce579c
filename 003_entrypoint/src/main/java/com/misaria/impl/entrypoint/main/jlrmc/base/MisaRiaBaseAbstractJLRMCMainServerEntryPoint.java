/*
 * Adds a second wrapping layer for JLRMC entry points. doInternalEntry calls the subclass's
 * doBinaryInternalEntry, logs any Throwable it throws, and closes the client socket only in that
 * case.
 */
package com.misaria.impl.entrypoint.main.jlrmc.base;

import com.misaria.impl.entrypoint.main.base.MisaRiaBaseAbstractMainServerEntryPoint;
import com.misaria.impl.util.communication.protocol.jlrmc.MisaRiaCommunicationJlrmcProtocolUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.Socket;

public abstract class MisaRiaBaseAbstractJLRMCMainServerEntryPoint extends MisaRiaBaseAbstractMainServerEntryPoint {

    private MisaRiaCommunicationJlrmcProtocolUtil misaRiaCommunicationJlrmcProtocolUtil;

    public MisaRiaBaseAbstractJLRMCMainServerEntryPoint(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);

        misaRiaCommunicationJlrmcProtocolUtil = MisaRiaCommunicationJlrmcProtocolUtil.getInstance();
    }

    @Override
    public void doInternalEntry(Socket socket, String serverName) {
        boolean wasDoBinaryInternalEntry = false;
        boolean wasError = false;
        try {
            // Failures are caught here and not rethrown, so the base doEntry sees a normal return
            // and does not try to close the socket a second time.
            doBinaryInternalEntry(socket, serverName);
            wasDoBinaryInternalEntry = true;
        } catch (Throwable th) {
            misaRiaLogger.log(1, LogMode.ERROR,
                    "unexpected error occurred during invoke doBinaryInternalEntry, error details:", th);
            wasError = true;
        } finally {
            if (wasError && !wasDoBinaryInternalEntry) {
                // close the client socket only when doBinaryInternalEntry failed
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            }
        }
    }

    /**
     * Implementations handle the whole exchange on the socket. After a normal return this class
     * leaves the socket untouched.
     */
    public abstract void doBinaryInternalEntry(Socket socket, String serverName);

}
