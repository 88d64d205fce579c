/*
 * Shared base for main-server entry points: the constructor takes the logger and serializer from
 * the system container and installs the default serialization strategy, and setters configure the
 * name, serialization type, entry-point type, silent modes and process manager. Every accepted
 * socket goes through doEntry, which wraps the subclass's doInternalEntry. If anything escapes,
 * doEntry logs it and closes the socket, and in all cases it clears thread-local state afterwards.
 * On the normal path the subclass decides who closes the socket. Subclasses read the protected
 * fields directly.
 */
package com.misaria.impl.entrypoint.main.base;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.entrypoint.streategy.serialization.impl.defaults.MisaRiaDefaultEntryPointSerializationStrategyImpl;
import com.misaria.impl.entrypoint.streategy.serialization.impl.secure.MisaRiaSecureEntryPointSerializationStrategyImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.entrypoint.MisaRiaMainServerEntryPoint;
import com.misaria.interfaces.entrypoint.strategy.serialization.MisaRiaEntryPointSerializationStrategy;
import com.misaria.interfaces.entrypoint.type.MisaRiaEntryPointType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;
import com.misaria.interfaces.serialize.MisaRiaSerializer;
import com.misaria.interfaces.serialize.type.MisaRiaSerializationType;

import java.net.Socket;

public abstract class MisaRiaBaseAbstractMainServerEntryPoint implements MisaRiaMainServerEntryPoint {

    /**
     * Subclasses use this to hand connections on. It stays null until
     * setMisaRiaMicroserviceProcessManager is called.
     */
    protected MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager;

    protected MisaRiaLogger misaRiaLogger;

    protected MisaRiaSerializer misaRiaSerializer;

    /**
     * When true, subclasses send a fixed message to the client instead of the exception text.
     */
    protected boolean isSilentErrorMessageMode = false;

    /**
     * When true, subclasses leave the stack trace out of error replies.
     */
    protected boolean isSilentStackTraceMode = false;

    /**
     * Set to 1 only if the logger was in DEBUG mode when this object was built, otherwise 0. Later
     * log-mode changes are not reflected.
     */
    protected byte debugLogMode = 0;

    protected boolean logPeriodicOnDebug = true;

    protected String entryPointName;

    protected MisaRiaSerializationType misaRiaSerializationType;

    protected MisaRiaEntryPointSerializationStrategy misaRiaEntryPointSerializationStrategy;

    protected MisaRiaEntryPointType misaRiaEntryPointType;

    protected MisaRiaBaseAbstractMainServerEntryPoint(boolean logPeriodicOnDebug) {
        misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        misaRiaSerializer = MisaRiaSystemContainer.getInstance().getMisaRiaSerializer();
        LogMode logMode = misaRiaLogger.getLogMode();
        this.logPeriodicOnDebug = logPeriodicOnDebug;
        // Installed here so a strategy exists even if setSerializationType is never called.
        misaRiaEntryPointSerializationStrategy = new MisaRiaDefaultEntryPointSerializationStrategyImpl();
        if (logMode.equals(LogMode.DEBUG)) {
            debugLogMode = 1;
        }
    }

    public void start() {

    }

    public void stop() {

    }

    /**
     * Catches Throwable, not just Exception, so Errors thrown by doInternalEntry are also logged
     * instead of propagating to the caller.
     */
    @Override
    public void doEntry(Socket socket, String serverName) {
        boolean wasError = false;
        boolean wasDoInternalEntry = false;
        try {
            doInternalEntry(socket, serverName);
            wasDoInternalEntry = true;
        } catch (Throwable th) {
            wasError = true;
            misaRiaLogger.log(12, LogMode.ERROR,
                    "unexpected error occurred during reading control bytes (client socket will be closed),error caused by:",
                    th);
        } finally {
            // The two flags are never both true, so the socket is closed exactly when
            // doInternalEntry threw. After a normal return the socket is left as the subclass left
            // it.
            if (wasError && !wasDoInternalEntry) {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            }
            // Runs on both paths so per-thread data from this request does not carry over if the
            // same thread later serves another connection.
            MisaRiaUtil.removeThreadLocal();
        }
    }

    public abstract void doInternalEntry(Socket socket, String serverName);

    @Override
    public void setMisaRiaMicroserviceProcessManager(MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager) {
        this.misaRiaMicroserviceProcessManager = misaRiaMicroserviceProcessManager;
    }

    public void setMisaRiaServiceProcessor(MisaRiaServiceProcessor misaRiaServiceProcessor) {
        ;
    }

    public void setName(String entryPointName) {
        this.entryPointName = entryPointName;
    }

    /**
     * A null type throws NullPointerException from the switch. Any value other than DEFAULT or
     * SECURE is still recorded but keeps the previous strategy.
     */
    public void setSerializationType(MisaRiaSerializationType misaRiaSerializationType) {
        this.misaRiaSerializationType = misaRiaSerializationType;
        switch (misaRiaSerializationType) {
            case DEFAULT:
                misaRiaEntryPointSerializationStrategy = new MisaRiaDefaultEntryPointSerializationStrategyImpl();
                break;
            case SECURE:
                misaRiaEntryPointSerializationStrategy = new MisaRiaSecureEntryPointSerializationStrategyImpl();
                break;
        }
    }

    public MisaRiaSerializationType getMisaRiaSerializationType() {
        return misaRiaSerializationType;
    }

    public void setMisaRiaEntryPointType(MisaRiaEntryPointType misaRiaEntryPointType) {
        this.misaRiaEntryPointType = misaRiaEntryPointType;
    }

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
}
