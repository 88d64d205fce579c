/*
 * Decorates an accepted socket so that its container can track it. Each instance counts itself
 * into the container during construction and counts itself out at most once on close, guarded by
 * countedDown. The wrapper's own inherited Socket state is never connected, so every state query
 * and option call is delegated to baseSocket. The flag and timing fields are volatile, so a value
 * written by one thread is seen by others.
 */
package com.misaria.impl.util.wrapper.socket;

import com.misaria.impl.util.container.socket.MisaRiaSocketContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A socket accepted by a native server, registered with the server's socket container. Every
 * socket operation goes to the wrapped base socket. The wrapper adds its start time, the
 * keep-alive state that HTTP entry points set, and an input stream that can replace the base
 * one. The constructor counts the socket up in the container and the first close counts it
 * down.
 */
public class MisaRiaSocketWrapper extends Socket {

    /**
     * Every delegated call goes to this socket. Calling it directly bypasses the wrapper, for
     * example closing it there never counts down the container.
     */
    private final Socket baseSocket;
    /**
     * Null for unregistered wrappers, in which case close only closes baseSocket.
     */
    private final MisaRiaSocketContainer misaRiaSocketContainer;
    private final long startTimeInMillis;
    /**
     * Becomes true exactly once, either in close or when registration fails, so decrementCounter
     * runs at most once per wrapper.
     */
    private final AtomicBoolean countedDown = new AtomicBoolean(false);

    /**
     * Null means use the base socket's stream.
     */
    private volatile InputStream inputStream;
    private volatile boolean finishConnection;
    private volatile boolean keepAliveOverNetProtocol;
    private volatile boolean finishConnectionOnKeepAliveOverNetProtocol;
    private volatile long keepAliveOverNetProtocolTime;

    /**
     * An unregistered wrapper around a new unconnected socket, for subclasses; connect() goes to
     * that socket.
     */
    public MisaRiaSocketWrapper() {
        // This base socket starts unbound and unconnected, and connect and bind calls reach it
        // through the delegating overrides.
        this.baseSocket = new Socket();
        this.misaRiaSocketContainer = null;
        this.startTimeInMillis = System.currentTimeMillis();
    }

    /**
     * Wraps an accepted socket and adds it to the container. If that fails, the container has
     * already closed the base socket and undone its count, and the error is rethrown unchecked.
     */
    public MisaRiaSocketWrapper(Socket baseSocket, MisaRiaSocketContainer misaRiaSocketContainer) {
        // Rejected up front because every delegated method would otherwise throw on a null base
        // socket.
        if (baseSocket == null) {
            throw new IllegalArgumentException("base socket can not be null");
        }
        this.baseSocket = baseSocket;
        this.misaRiaSocketContainer = misaRiaSocketContainer;
        this.startTimeInMillis = System.currentTimeMillis();
        // A null container is allowed: the wrapper then only delegates and never counts.
        if (misaRiaSocketContainer != null) {
            try {
                misaRiaSocketContainer.addSocket(this);
            } catch (Throwable th) {
                // Marks the count as already handled, so a later close does not decrement a count
                // the container has already undone.
                this.countedDown.set(true);
                // The wrapper now reports itself finished, matching the base socket the container
                // has closed.
                this.finishConnection = true;
                // Runtime exceptions keep their own type. Checked exceptions and Errors are
                // wrapped in an IllegalStateException, so the constructor declares no checked
                // throws.
                if (th instanceof RuntimeException) {
                    throw (RuntimeException) th;
                }
                throw new IllegalStateException("can not register socket:" + baseSocket + " in socket container caused by:", th);
            }
        }
    }

    /**
     * Closing this socket directly skips the container countdown, so close the wrapper instead.
     */
    public Socket getBaseSocket() {
        return baseSocket;
    }

    /**
     * Wall-clock milliseconds captured once in the constructor. The container measures
     * keepAliveOverNetProtocolTime from this value.
     */
    public long getStartTimeInMillis() {
        return startTimeInMillis;
    }

    /**
     * True once close() has been called on this wrapper.
     */
    public boolean isFinishConnection() {
        return finishConnection;
    }

    public boolean isKeepAliveOverNetProtocol() {
        return keepAliveOverNetProtocol;
    }

    public void setKeepAliveOverNetProtocol(boolean keepAliveOverNetProtocol) {
        this.keepAliveOverNetProtocol = keepAliveOverNetProtocol;
    }

    public boolean isFinishConnectionOnKeepAliveOverNetProtocol() {
        return finishConnectionOnKeepAliveOverNetProtocol;
    }

    public void setFinishConnectionOnKeepAliveOverNetProtocol(boolean finishConnectionOnKeepAliveOverNetProtocol) {
        this.finishConnectionOnKeepAliveOverNetProtocol = finishConnectionOnKeepAliveOverNetProtocol;
    }

    /**
     * How long (ms, counted from the start time) the container keeps a finished keep-alive
     * socket open.
     */
    public long getKeepAliveOverNetProtocolTime() {
        return keepAliveOverNetProtocolTime;
    }

    public void setKeepAliveOverNetProtocolTime(long keepAliveOverNetProtocolTime) {
        this.keepAliveOverNetProtocolTime = keepAliveOverNetProtocolTime;
    }

    /**
     * After this call getInputStream() returns the given stream instead of the base one.
     */
    public void setInputStream(InputStream inputStream) {
        // Passing null restores the base socket's stream, because getInputStream checks for null.
        this.inputStream = inputStream;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // The volatile field is read once into a local, so a concurrent setInputStream(null)
        // between the check and the return cannot make this method return null.
        InputStream replaced = this.inputStream;
        if (replaced != null) {
            return replaced;
        }
        return baseSocket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return baseSocket.getOutputStream();
    }

    /**
     * Closes the base socket and counts the socket down in the container, once.
     */
    @Override
    public void close() throws IOException {
        // Set before closing, so isFinishConnection reports true even if baseSocket.close throws.
        this.finishConnection = true;
        try {
            baseSocket.close();
        } finally {
            // Runs in finally so the count drops even when the base close fails. With two closes,
            // the first flips countedDown from false to true and decrements, and the second sees
            // true and skips.
            if (misaRiaSocketContainer != null && countedDown.compareAndSet(false, true)) {
                try {
                    // Failures are swallowed, so the only thing close can throw is the base
                    // socket's IOException.
                    misaRiaSocketContainer.decrementCounter(this);
                } catch (Throwable th) {
                    // decrementCounter logs its own failures
                }
            }
        }
    }

    @Override
    public void connect(SocketAddress endpoint) throws IOException {
        baseSocket.connect(endpoint);
    }

    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        baseSocket.connect(endpoint, timeout);
    }

    @Override
    public void bind(SocketAddress bindpoint) throws IOException {
        baseSocket.bind(bindpoint);
    }

    @Override
    public InetAddress getInetAddress() {
        return baseSocket.getInetAddress();
    }

    @Override
    public InetAddress getLocalAddress() {
        return baseSocket.getLocalAddress();
    }

    @Override
    public int getPort() {
        return baseSocket.getPort();
    }

    @Override
    public int getLocalPort() {
        return baseSocket.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return baseSocket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return baseSocket.getLocalSocketAddress();
    }

    /**
     * Returns whatever the base socket has, which is null unless the base socket came from a
     * SocketChannel.
     */
    @Override
    public SocketChannel getChannel() {
        return baseSocket.getChannel();
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        baseSocket.setTcpNoDelay(on);
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return baseSocket.getTcpNoDelay();
    }

    @Override
    public void setSoLinger(boolean on, int linger) throws SocketException {
        baseSocket.setSoLinger(on, linger);
    }

    @Override
    public int getSoLinger() throws SocketException {
        return baseSocket.getSoLinger();
    }

    @Override
    public void sendUrgentData(int data) throws IOException {
        baseSocket.sendUrgentData(data);
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        baseSocket.setOOBInline(on);
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return baseSocket.getOOBInline();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        baseSocket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return baseSocket.getSoTimeout();
    }

    @Override
    public void setSendBufferSize(int size) throws SocketException {
        baseSocket.setSendBufferSize(size);
    }

    @Override
    public int getSendBufferSize() throws SocketException {
        return baseSocket.getSendBufferSize();
    }

    @Override
    public void setReceiveBufferSize(int size) throws SocketException {
        baseSocket.setReceiveBufferSize(size);
    }

    @Override
    public int getReceiveBufferSize() throws SocketException {
        return baseSocket.getReceiveBufferSize();
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        baseSocket.setKeepAlive(on);
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return baseSocket.getKeepAlive();
    }

    @Override
    public void setTrafficClass(int tc) throws SocketException {
        baseSocket.setTrafficClass(tc);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return baseSocket.getTrafficClass();
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        baseSocket.setReuseAddress(on);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return baseSocket.getReuseAddress();
    }

    @Override
    public void shutdownInput() throws IOException {
        baseSocket.shutdownInput();
    }

    @Override
    public void shutdownOutput() throws IOException {
        baseSocket.shutdownOutput();
    }

    /**
     * This and the other state checks below read the base socket, because the wrapper's inherited
     * Socket is never bound, connected or closed by these methods.
     */
    @Override
    public boolean isConnected() {
        return baseSocket.isConnected();
    }

    @Override
    public boolean isBound() {
        return baseSocket.isBound();
    }

    @Override
    public boolean isClosed() {
        return baseSocket.isClosed();
    }

    @Override
    public boolean isInputShutdown() {
        return baseSocket.isInputShutdown();
    }

    @Override
    public boolean isOutputShutdown() {
        return baseSocket.isOutputShutdown();
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        baseSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public <T> Socket setOption(SocketOption<T> name, T value) throws IOException {
        baseSocket.setOption(name, value);
        // Returns the wrapper instead of the base socket, so chained calls keep working on the
        // registered object.
        return this;
    }

    @Override
    public <T> T getOption(SocketOption<T> name) throws IOException {
        return baseSocket.getOption(name);
    }

    @Override
    public Set<SocketOption<?>> supportedOptions() {
        return baseSocket.supportedOptions();
    }

    @Override
    public String toString() {
        // Leaves out the container and any replacement input stream, and reads each volatile field
        // separately, so the values are not one consistent snapshot.
        return "MisaRiaSocketWrapper[base=" + baseSocket
                + ", startTimeInMillis=" + startTimeInMillis
                + ", finishConnection=" + finishConnection
                + ", keepAliveOverNetProtocol=" + keepAliveOverNetProtocol
                + ", finishConnectionOnKeepAliveOverNetProtocol=" + finishConnectionOnKeepAliveOverNetProtocol
                + ", keepAliveOverNetProtocolTime=" + keepAliveOverNetProtocolTime + "]";
    }
}
