/*
 * Routes each incoming socket to one of several registered entry points by looking at the first
 * bytes of its input. The socket's stream is replaced with a pushback stream so the analyser can
 * read ahead and then push those bytes back, and the chosen delegate then reads the message from
 * its start. Configuration setters pass values on to the delegates registered at the time of the
 * call, so delegates must be added first. An analyser must be registered before doEntry is used.
 */
package com.misaria.impl.entrypoint.main.multiprocess.proxy;

import com.misaria.impl.entrypoint.main.multiprocess.proxy.analyser.MisaRiaInputStreamContentAnalyser;
import com.misaria.impl.util.io.MisaRiaPushbackInputStream;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.entrypoint.MisaRiaMultiProcessEntryPoint;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.multiprocess.MisaRiaProcessManager;
import com.misaria.interfaces.processor.MisaRiaServiceProcessor;

import java.net.Socket;
import java.util.LinkedList;

public class MisaRiaProxyMultiProcessEntryPointImpl implements MisaRiaMultiProcessEntryPoint {
    /**
     * When this is null, doEntry throws, logs the error and closes the socket.
     */
    protected MisaRiaInputStreamContentAnalyser misaRiaInputStreamContentAnalyser;
    /**
     * The analyser's returned index selects by insertion order: the first delegate added is index
     * 0.
     */
    protected LinkedList<MisaRiaMultiProcessEntryPoint> misaRiaMultiProcessEntryPoints;

    protected MisaRiaLogger misaRiaLogger;

    public MisaRiaProxyMultiProcessEntryPointImpl() {
        this.misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();
        this.misaRiaMultiProcessEntryPoints = new LinkedList<MisaRiaMultiProcessEntryPoint>();
    }

    @Override
    public void doEntry(Socket socket) {
        boolean wasError = false;

        try {
            if (this.misaRiaInputStreamContentAnalyser != null) {
                // The socket must be a MisaRiaSocketWrapper. Any other socket fails the cast and is
                // logged and closed.
                MisaRiaPushbackInputStream misaRiaPushbackInputStream = new MisaRiaPushbackInputStream(socket.getInputStream());
                ((MisaRiaSocketWrapper) socket).setInputStream(misaRiaPushbackInputStream);
                // An index outside the list makes get throw; this is caught below and the socket
                // is closed.
                int index = this.misaRiaInputStreamContentAnalyser.analyseInputStreamAndGetProperEntryPoint(misaRiaPushbackInputStream);
                // Must run before delegating, or the delegate would miss the bytes the analyser
                // consumed.
                misaRiaPushbackInputStream.unreadAllReadBytes();

                MisaRiaMultiProcessEntryPoint misaRiaMultiProcessEntryPoint = this.misaRiaMultiProcessEntryPoints.get(index);
                // If the delegate throws, the socket is closed here as well; after a normal return
                // it stays open.
                misaRiaMultiProcessEntryPoint.doEntry(socket);
            } else {
                throw new IllegalArgumentException("MisaRiaInputStreamContentAnalyser must be not null");
            }
        } catch (Throwable e) {
            wasError = true;
            this.misaRiaLogger.log(1, LogMode.ERROR, "unexpected error occurred during analysing input stream content, error caused by:", e);
        } finally {
            if (wasError) {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            }
        }
    }

    /**
     * Calling this has no effect; delegates do not receive a processor through the proxy.
     */
    public void setMisaRiaServiceProcessor(MisaRiaServiceProcessor misaRiaServiceProcessor) {
        //Not used
    }

    /**
     * Delegates are not started or stopped through the proxy.
     */
    public void start() {
        //Not used
    }

    public void stop() {
        //Not used
    }

    public void registerInputStreamContentAnalyser(MisaRiaInputStreamContentAnalyser misaRiaInputStreamContentAnalyser) {
        // Replaces any previously registered analyser; passing null makes later doEntry calls
        // fail.
        this.misaRiaInputStreamContentAnalyser = misaRiaInputStreamContentAnalyser;
    }

    @Override
    public void setMisaRiaMultiProcessManager(MisaRiaProcessManager misaRiaProcessManager) {
        // Only delegates already added receive the manager; ones added later miss it.
        for (MisaRiaMultiProcessEntryPoint misaRiaMultiProcessEntryPoint : this.misaRiaMultiProcessEntryPoints) {
            misaRiaMultiProcessEntryPoint.setMisaRiaMultiProcessManager(misaRiaProcessManager);
        }
    }

    public void addMisaRiaMultiProcessEntryPoint(MisaRiaMultiProcessEntryPoint misaRiaMultiProcessEntryPoint) {
        // Appends, so the new delegate's index equals the list size before the call.
        this.misaRiaMultiProcessEntryPoints.addLast(misaRiaMultiProcessEntryPoint);
    }

    @Override
    public void setSilentErrorMessageMode(boolean isSilentErrorMessageMode) {
        // Like the manager setter, this reaches only delegates already added; the same holds for
        // setSilentStackTraceMode.
        for (MisaRiaMultiProcessEntryPoint misaRiaMultiProcessEntryPoint : this.misaRiaMultiProcessEntryPoints) {
            misaRiaMultiProcessEntryPoint.setSilentErrorMessageMode(isSilentErrorMessageMode);
        }
    }

    @Override
    public void setSilentStackTraceMode(boolean isSilentStackTraceMode) {
        for (MisaRiaMultiProcessEntryPoint misaRiaMultiProcessEntryPoint : this.misaRiaMultiProcessEntryPoints) {
            misaRiaMultiProcessEntryPoint.setSilentStackTraceMode(isSilentStackTraceMode);
        }
    }
}
