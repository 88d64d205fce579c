/*
 * Base for the socket entry points of the main server. It takes the shared logger and serializer
 * from the system container. Its doEntry wraps the subclass's doInternalEntry with error logging,
 * closing of the socket on failure and per-thread cleanup. A subclass that calls monitoringStart
 * during its work stores a service context holding the input parameter. Once the entry ends, that
 * parameter is read back, the per-thread state is cleared and the parameter is handed to
 * monitoringStop. Configuration arrives through the setters and is kept in protected fields for
 * subclasses to read.
 */
package com.misaria.impl.entrypoint.main.multiprocess.base;

import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.interfaces.entrypoint.MisaRiaMainServerEntryPoint;
import com.misaria.interfaces.entrypoint.MisaRiaMultiProcessEntryPoint;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;

import java.net.Socket;

/***
 *
 * Klasa bazowa dla implementacji {@link MisaRiaMultiProcessEntryPoint}
 *
 */

public abstract class MisaRiaBaseAbstractMultiProcessEntryPoint
        implements MisaRiaMultiProcessEntryPoint, MisaRiaMainServerEntryPoint {

    protected MisaRiaMicroserviceProcessManager misaRiaProcessManager;

    protected boolean isSilentErrorMessageMode = false;
    protected boolean isSilentStackTraceMode = false;

    protected MisaRiaLogger misaRiaLogger;
    protected MisaRiaSerializer misaRiaSerializer;

    /**
     * Set to 1 when the logger is in DEBUG mode at construction, otherwise 0. It is not updated if
     * the log mode changes later.
     */
    protected byte debugLogMode = 0;

    protected boolean logPeriodicOnDebug = true;

    protected String entryPointName;

    protected MisaRiaSerializationType misaRiaSerializationType;

    protected MisaRiaEntryPointType misaRiaEntryPointType;

    /**
     * Looks up the logger and serializer from the system container singleton, so the container
     * must be filled before any subclass is created.
     */
    protected MisaRiaBaseAbstractMultiProcessEntryPoint(boolean logPeriodicOnDebug) {
        misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
        LogMode logMode = misaRiaLogger.getLogMode();

        this.logPeriodicOnDebug = logPeriodicOnDebug;

        if (logMode.equals(LogMode.DEBUG)) {
            debugLogMode = 1;
        }
    }

    public void start() {

    }

    public void stop() {

    }

    /**
     * Served by the current native servers: the server name is not used by these entry points.
     */
    @Override
    public void doEntry(Socket socket, String serverName) {
        doEntry(socket);
    }

    @Override
    public void doEntry(Socket socket) {

        boolean isLoadBalancerRequest = false;

        boolean wasError = false;
        boolean wasDoInternalEntry = false;

        // Any Throwable from the subclass, including Errors, is caught and logged here rather than
        // passed to the caller of doEntry.
        try {
            doInternalEntry(socket);
            wasDoInternalEntry = true;
        } catch (Throwable th) {
            wasError = true;
            misaRiaLogger.log(12, LogMode.ERROR,
                    "unexpected error occurred during reading control bytes (client socket will be closed),error caused by:",
                    th);
            // Returning from the catch still runs the finally block below, so cleanup happens on
            // both success and failure.
            return;
        } finally {
            // On an error wasDoInternalEntry stays false, so the socket is closed here. After a
            // normal return the socket is left to whatever doInternalEntry did with it.
            if ((isLoadBalancerRequest || wasError) && !wasDoInternalEntry) {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            }

            // The context is read before removeThreadLocal so the input parameter stored by
            // monitoringStart is still available. It is null when no context was set on this
            // thread.
            MisaRiaServiceContext misaRiaServiceContext = MisaRiaUtil.getMisaRiaServiceContext();
            MisaRiaInputParameter misaRiaInputParameter = misaRiaServiceContext != null ? misaRiaServiceContext.getMisaRiaInputParameter() : null;

            // Clears the per-thread state so a later connection handled on the same thread does
            // not see this one's context.
            MisaRiaUtil.removeThreadLocal();

            monitoringStop(misaRiaInputParameter);
        }
    }

    public abstract void doInternalEntry(Socket socket);

    @Override
    public void setMisaRiaMicroserviceProcessManager(MisaRiaMicroserviceProcessManager misaRiaProcessManager) {
        this.misaRiaProcessManager = misaRiaProcessManager;
    }

    @Override
    public void setName(String entryPointName) {
        this.entryPointName = entryPointName;
    }

    @Override
    public void setSerializationType(MisaRiaSerializationType misaRiaSerializationType) {
        this.misaRiaSerializationType = misaRiaSerializationType;
    }

    @Override
    public MisaRiaSerializationType getMisaRiaSerializationType() {
        return misaRiaSerializationType;
    }

    @Override
    public void setMisaRiaEntryPointType(MisaRiaEntryPointType misaRiaEntryPointType) {
        this.misaRiaEntryPointType = misaRiaEntryPointType;
    }

    @Override
    public MisaRiaEntryPointType getMisaRiaEntryPointType() {
        return misaRiaEntryPointType;
    }

    @Override
    public void setSilentErrorMessageMode(boolean isSilentErrorMessageMode) {
        this.isSilentErrorMessageMode = isSilentErrorMessageMode;
    }

    @Override
    public void setSilentStackTraceMode(boolean isSilentStackTraceMode) {
        this.isSilentStackTraceMode = isSilentStackTraceMode;
    }

    public void setMisaRiaServiceProcessor(MisaRiaServiceProcessor misaRiaServiceProcessor) {

    }

    /**
     * Creates a fresh context on each call and stores it through MisaRiaUtil for the current
     * thread, replacing any earlier one. doEntry reads it back in its finally block and passes its
     * input parameter to monitoringStop.
     */
    public void monitoringStart(MisaRiaInputParameter misaRiaInputParameter) {
        MisaRiaServiceContext misaRiaServiceContext = new MisaRiaServiceContext();
        misaRiaServiceContext.setMisaRiaInputParameter(misaRiaInputParameter);
        MisaRiaUtil.setMisaRiaServiceContext(misaRiaServiceContext);
    }

    /**
     * override on subclass when needed
     *
     * @param misaRiaInputParameter
     */
    public void monitoringStop(MisaRiaInputParameter misaRiaInputParameter) {

    }

}
