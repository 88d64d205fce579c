/*
 * Pairs a socket with the wall-clock time it was wrapped, plus a Future and Thread attached later
 * through setters.
 */
package com.misaria.impl.util.wrapper.future;

import java.net.Socket;
import java.util.concurrent.Future;

public class MisaRiaFutureWrapper {

    /**
     * Null until setFuture is called.
     */
    private Future future;
    private Socket socket;
    private long startTime;
    private Thread thread;

    public MisaRiaFutureWrapper(Socket socket) {
        this.socket = socket;
        // Milliseconds since the epoch, so subtracting it from a later currentTimeMillis gives
        // elapsed time.
        this.startTime = System.currentTimeMillis();
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public void setFuture(Future future) {
        this.future = future;
    }

    public Future getFuture() {
        return future;
    }

    public Socket getSocket() {
        return socket;
    }

    public long getStartTimeInMillis() {
        return startTime;
    }


}
