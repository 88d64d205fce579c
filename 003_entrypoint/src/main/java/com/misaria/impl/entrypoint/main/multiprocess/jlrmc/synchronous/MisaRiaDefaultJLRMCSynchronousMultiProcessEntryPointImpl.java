/*
 * Handles one synchronous request message. It pulls the application name and session id from the
 * message text and passes them, together with the socket, the raw bytes and a binary converter, to
 * the process manager. Other header fields are parsed only to build a DEBUG log line. If anything
 * fails, it logs the error, sends an error reply on the same socket and then closes the socket.
 * The silent error and stack-trace modes decide how much of the failure the reply reveals.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.synchronous;

import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.base.MisaRiaBaseAbstractJLRMCMultiProcessEntryPoint;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.binary.MisaRiaBinaryInputOutputConverterImpl;
import com.misaria.impl.entrypoint.main.util.sender.MisaRiaOutputParameterSender;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.Socket;

public class MisaRiaDefaultJLRMCSynchronousMultiProcessEntryPointImpl extends MisaRiaBaseAbstractJLRMCMultiProcessEntryPoint {
    /**
     * Sent as the error code in every error reply built by this class.
     */
    private final static String ERROR_CODE_001 = "MisaRiaDefaultBinarySynchronousMultiProcessEntryPointImpl.error.001";

    /**
     * Passed unchanged to the process manager on each request; the constructor sets the binary
     * implementation.
     */
    protected MisaRiaInputOutputConverter misaRiaInputOutputConverter;

    public MisaRiaDefaultJLRMCSynchronousMultiProcessEntryPointImpl() {
        // The no-argument form turns periodic debug logging on.
        this(true);
    }

    public MisaRiaDefaultJLRMCSynchronousMultiProcessEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
        this.misaRiaInputOutputConverter = new MisaRiaBinaryInputOutputConverterImpl();
    }

    @Override
    public void doBinaryInternalEntry(final Socket socket, final byte[] misaRiaInputParameterAsByteArray, final StringBuilder misaRiaInputParameterAsUTF8String) {
        boolean wasProcessManagerInvoked = false;
        boolean wasError = false;

        try {
            String applicationName = MisaRiaUtil.getApplicationNameFromMisaRiaInputParameter(misaRiaInputParameterAsUTF8String);
            String sessionId = MisaRiaUtil.getSessionIdFromMisaRiaInputParameter(misaRiaInputParameterAsUTF8String);

            // The remaining header fields are parsed only at DEBUG level, so other levels skip
            // that work.
            if (this.misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                String busName = MisaRiaUtil.getAsynchronousBusNameFromMisaRiaInputParameter(misaRiaInputParameterAsUTF8String);
                String serviceName = MisaRiaUtil.getServiceNameIdFromMisaRiaInputParameter(misaRiaInputParameterAsUTF8String);
                String requestId = MisaRiaUtil.getRequestIdFromMisaRiaInputParameter(misaRiaInputParameterAsUTF8String);
                String methodName = MisaRiaUtil.getMethodNameFromMisaRiaInputParameter(misaRiaInputParameterAsUTF8String);

                StringBuilder stringBuilderToLogEntry = new StringBuilder();
                stringBuilderToLogEntry.append("received request id:");
                stringBuilderToLogEntry.append(requestId);
                stringBuilderToLogEntry.append(" session id:");
                stringBuilderToLogEntry.append(sessionId);
                stringBuilderToLogEntry.append(" application name:");
                stringBuilderToLogEntry.append(applicationName);
                stringBuilderToLogEntry.append(" service name:");
                stringBuilderToLogEntry.append(serviceName);
                stringBuilderToLogEntry.append(" method name:");
                stringBuilderToLogEntry.append(methodName);
                stringBuilderToLogEntry.append(" bus name:");
                stringBuilderToLogEntry.append(busName);

                this.misaRiaLogger.log(1, LogMode.DEBUG, stringBuilderToLogEntry.toString());
            }

            // After a normal return the socket is left open here; from this point the process
            // manager handles the exchange.
            this.misaRiaProcessManager.doProcess(applicationName, sessionId, socket, misaRiaInputParameterAsByteArray, this.misaRiaInputOutputConverter);
            wasProcessManagerInvoked = true;
        } catch (Throwable th) {
            this.misaRiaLogger.log(12, LogMode.ERROR, "unexpected error occurred during invoke MisaRiaProcessManager error details:", th);
            wasError = true;

            // The flag is still false inside this block, so an error reply is sent for every
            // caught throwable, including one thrown from doProcess.
            if (!wasProcessManagerInvoked) {
                String errorMessage = "";
                String stackTrace = "";

                // Silent mode keeps the exception text out of the reply. Otherwise the message is
                // appended as is; for example, a throwable with message "timeout" gives "...caused
                // by:timeout", and a null message gives "...caused by:null".
                if (this.isSilentErrorMessageMode) {
                    errorMessage = "unexpected error occurred during execute request, server is in silent message error mode, see logs for details";
                } else {
                    errorMessage = "unexpected error occurred during invoke MisaRiaProcessManager caused by:" + th.getMessage();
                }

                // The stack trace stays an empty string in silent stack-trace mode.
                if (!this.isSilentStackTraceMode) {
                    stackTrace = MisaRiaUtil.getStringFromThrowable(th);
                }

                // The reply is written before the finally block closes the socket; reversing that
                // order would lose the reply.
                MisaRiaOutputParameterSender.sendErrorMessage(socket, errorMessage, ERROR_CODE_001, stackTrace);
            }
        } finally {
            if (wasError && !wasProcessManagerInvoked) {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            }
        }
    }
}
