/*
 * Handles a JLRMC connection synchronously by passing the socket and server name straight to the
 * microservice process manager on the calling thread. If that call throws, the failure is logged,
 * an error reply built from the exception is sent back over the same socket, and the finally block
 * then closes the socket. On success this class leaves the socket to whatever the process manager
 * did with it.
 */
package com.misaria.impl.entrypoint.main.jlrmc.synchronous.impl;

import com.misaria.impl.entrypoint.main.jlrmc.base.MisaRiaBaseAbstractJLRMCMainServerEntryPoint;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.binary.MisaRiaBinaryOutputConverterImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.communication.exception.MisaRiaCommunicationProtocolUtilException;
import com.misaria.impl.util.communication.protocol.jlrmc.helper.MisaRiaCommunicationJlrmcProtocolUtilHelper;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.entrypoint.converter.MisaRiaOutputConverter;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.Socket;

public class MisaRiaJLRMCSynchronousMainServerEntryPointImpl extends MisaRiaBaseAbstractJLRMCMainServerEntryPoint {

    /**
     * Sent to the client as the error code of every failure reply from this class.
     */
    private static final String ERROR_CODE_001 = "MisaRiaDefaultBinarySynchronousMultiProcessEntryPointImpl.error.001";

    protected MisaRiaOutputConverter misaRiaOutputConverter = new MisaRiaBinaryOutputConverterImpl();
    private MisaRiaCommunicationJlrmcProtocolUtilHelper misaRiaCommunicationJlrmcProtocolUtilHelper;

    public MisaRiaJLRMCSynchronousMainServerEntryPointImpl() {
        this(true);
    }

    public MisaRiaJLRMCSynchronousMainServerEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
        misaRiaCommunicationJlrmcProtocolUtilHelper = MisaRiaCommunicationJlrmcProtocolUtilHelper.getInstance();
    }

    @Override
    public void doBinaryInternalEntry(Socket socket, String serverName) {
        boolean wasProcessManagerInvoked = false;
        boolean wasError = false;
        try {
            // setMisaRiaMicroserviceProcessManager must be called first. A null manager throws
            // NullPointerException here, which is caught and turned into an error reply like any
            // other failure.
            misaRiaMicroserviceProcessManager.doJlrmcCommunicationProcess(socket, serverName);
            wasProcessManagerInvoked = true;
        } catch (Throwable th) {
            misaRiaLogger.log(12, LogMode.ERROR,
                    "unexpected error occurred during invoke MisaRiaProcessManager error details:", th);
            wasError = true;
            if (!wasProcessManagerInvoked) {
                // Example: with silent error mode on and silent stack trace mode off, the client
                // gets the fixed silent message, ERROR_CODE_001 and the full stack trace text.
                // With both modes on, it gets the fixed message and an empty stack trace.
                String errorMessage = "";
                String stackTrace = "";
                if (this.isSilentErrorMessageMode) {
                    errorMessage = "unexpected error occurred during execute request, server is in silent message error mode, see logs for details";
                } else {
                    errorMessage = "unexpected error occurred during invoke MisaRiaProcessManager caused by:" + th.getMessage();
                }

                if (!this.isSilentStackTraceMode) {
                    stackTrace = MisaRiaUtil.getStringFromThrowable(th);
                }
                try {
                    // A failure to send the reply is only logged, so the finally block still
                    // closes the socket.
                    misaRiaCommunicationJlrmcProtocolUtilHelper.sendErrorMessageAsMisaRiaOutputParameter(socket, errorMessage, ERROR_CODE_001, stackTrace);
                } catch (MisaRiaCommunicationProtocolUtilException e) {
                    misaRiaLogger.log(13, LogMode.ERROR, "an error occurred during sending error message caused by:", e);
                }
            }
        } finally {
            if (wasError && !wasProcessManagerInvoked) {
                // close the client socket only when the process manager call failed
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            }
        }
    }
}
