/*
 * Routes an accepted socket to one of several registered entry points, chosen by reading the first
 * bytes of its input. The socket's input is wrapped in a pushback stream, and an analyser reads
 * from it and returns a list index. The read bytes are then pushed back, and the delegate at that
 * index takes over the socket. The configuration setters pass their values on to every delegate,
 * so delegates must be added before those setters are called.
 */
package com.misaria.impl.entrypoint.main.proxy;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.entrypoint.main.base.MisaRiaBaseAbstractMainServerEntryPoint;
import com.misaria.impl.entrypoint.main.proxy.analyser.MisaRiaInputStreamContentAnalyser;
import com.misaria.impl.util.io.MisaRiaPushbackInputStream;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;
import com.misaria.interfaces.entrypoint.MisaRiaMainServerEntryPoint;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.MisaRiaMicroserviceProcessManager;

import java.net.Socket;
import java.util.LinkedList;

public class MisaRiaProxyMainServerEntryPointImpl extends MisaRiaBaseAbstractMainServerEntryPoint {

    /**
     * Must be registered before the first connection arrives; doInternalEntry throws on a null
     * analyser, and that closes the socket.
     */
    protected MisaRiaInputStreamContentAnalyser misaRiaInputStreamContentAnalyser;

    /**
     * Delegates are kept in the order they were added, and the analyser's returned index is a
     * position in this list, so the first one added is index 0.
     */
    protected LinkedList<MisaRiaMainServerEntryPoint> misaRiaMultiProcessEntryPoints;

    public MisaRiaProxyMainServerEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
        misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

        misaRiaMultiProcessEntryPoints = new LinkedList<MisaRiaMainServerEntryPoint>();
    }

    @Override
    public void doInternalEntry(Socket socket, String serverName) {
        boolean wasError = false;
        try {
            if (misaRiaInputStreamContentAnalyser == null) { throw new IllegalArgumentException("MisaRiaInputStreamContentAnalyser must be not null"); }
            // The pushback stream replaces the socket's own stream so the delegate reads through
            // the same buffer. If the socket is not a MisaRiaSocketWrapper, the cast fails and the
            // socket is closed.
            MisaRiaPushbackInputStream misaRiaPushbackInputStream = new MisaRiaPushbackInputStream(socket.getInputStream());
            ((MisaRiaSocketWrapper) socket).setInputStream(misaRiaPushbackInputStream);
            int index = misaRiaInputStreamContentAnalyser.analyseInputStreamAndGetProperEntryPoint(misaRiaPushbackInputStream);
            // Must run after analysis and before dispatch, so the delegate also receives the bytes
            // the analyser consumed.
            misaRiaPushbackInputStream.unreadAllReadBytes();
            // An index outside the list throws IndexOutOfBoundsException, which is handled like
            // any other error.
            MisaRiaMainServerEntryPoint misaRiaMultiProcessEntryPoint = misaRiaMultiProcessEntryPoints.get(index);
            misaRiaMultiProcessEntryPoint.doEntry(socket, serverName);
        } catch (Throwable e) {
            wasError = true;
            misaRiaLogger.log(1, LogMode.ERROR, "unexpected error occurred during analysing input stream content, error caused by:", e);
        } finally {
            // On success the socket stays open because the delegate now owns it; only a failure,
            // including one thrown from the delegate's doEntry, closes it here.
            if (wasError) {
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            }
        }
    }

    public void registerInputStreamContentAnalyser(MisaRiaInputStreamContentAnalyser misaRiaInputStreamContentAnalyser) {
        this.misaRiaInputStreamContentAnalyser = misaRiaInputStreamContentAnalyser;
    }

    @Override
    public void setMisaRiaMicroserviceProcessManager(MisaRiaMicroserviceProcessManager misaRiaMicroserviceProcessManager) {
        // Passes the manager only to the delegates added so far and does not call super, so the
        // proxy itself keeps no manager.
        for (MisaRiaMainServerEntryPoint misaRiaMultiProcessEntryPoint : misaRiaMultiProcessEntryPoints) {
            misaRiaMultiProcessEntryPoint.setMisaRiaMicroserviceProcessManager(misaRiaMicroserviceProcessManager);
        }

    }

    public void addMisaRiaMultiProcessEntryPoint(MisaRiaMainServerEntryPoint misaRiaMultiProcessEntryPoint) {
        this.misaRiaMultiProcessEntryPoints.addLast(misaRiaMultiProcessEntryPoint);
    }

    @Override
    public void setSilentErrorMessageMode(boolean isSilentErrorMessageMode) {
        for (MisaRiaMainServerEntryPoint misaRiaMultiProcessEntryPoint : misaRiaMultiProcessEntryPoints) {
            misaRiaMultiProcessEntryPoint.setSilentErrorMessageMode(isSilentErrorMessageMode);
        }
    }

    @Override
    public void setSilentStackTraceMode(boolean isSilentStackTraceMode) {
        for (MisaRiaMainServerEntryPoint misaRiaMultiProcessEntryPoint : misaRiaMultiProcessEntryPoints) {
            misaRiaMultiProcessEntryPoint.setSilentStackTraceMode(isSilentStackTraceMode);
        }
    }
}
