/*
 * Client-socket helpers: opening a configured socket, closing it in stages, choosing a LAN address
 * for this host, probing a local port and describing a peer. Opening and closing are linked:
 * getOpenSocket closes its own half-built socket through closeResourceOnSocketAndSocket when
 * anything fails. Every close path does input shutdown, output shutdown, then close, each in its
 * own try block, so one failing step does not stop the next. MisaRiaSocketWrapper instances are
 * routed to a twin method that checks their base socket for SSL. The methods are static and keep
 * no state.
 */
package com.misaria.impl.util.net;

import com.misaria.impl.util.net.exception.MisaRiaNetUtilException;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Enumeration;

import javax.net.ssl.SSLSocket;

public class MisaRiaNetUtil {

    private MisaRiaNetUtil() {}

    /**
     * close socket resources on input socket, using for logic which use keep alive connections
     * @param socket socket to close or to mark as finished
     */
    public static void closeResourceOnSocketAndSocketWithKeepAliveSettings(Socket socket) {
        // The keep-alive methods are found by reflection on the runtime class. If the socket lacks
        // them, or is not a MisaRiaSocketWrapper when the cast is reached, the exception is caught
        // and only printed, and the socket is left as it was.
        try {
            Class objectClass = socket.getClass();
            Method method = objectClass.getMethod("isKeepAliveOverNetProtocol");
            boolean isKeepAliveOverNetProtocol = (Boolean)method.invoke(socket);
            if(!isKeepAliveOverNetProtocol) {
                // Without keep-alive over the protocol the socket is closed fully, with errors
                // logged.
                closeResourceOnMisaRiaWrapperSocketAndSocket((MisaRiaSocketWrapper) socket, true);
            } else {
                // With keep-alive the socket stays open and is only flagged as finished, so the
                // connection can be handled by its owner.
                method = objectClass.getMethod("setFinishConnectionOnKeepAliveOverNetProtocol", boolean.class);
                method.invoke(socket, Boolean.TRUE);
            }
        } catch (Throwable th) {
           th.printStackTrace();
        }
    }

    public static void closeResourceOnSocketAndSocket(Socket socket, boolean logErrors) {
        // Wrappers go to the dedicated method, which tests the wrapped base socket rather than the
        // wrapper for SSL.
        if(socket != null && socket instanceof MisaRiaSocketWrapper) {
            closeResourceOnMisaRiaWrapperSocketAndSocket((MisaRiaSocketWrapper)socket, logErrors);
            return;
        }

        if(socket == null) {
            return;
        }

        try {
            // SSLSocket does not support half-close, so input and output shutdown are skipped for
            // it and it is only closed. Each check repeats isClosed and isConnected because an
            // earlier step may have changed the socket's state.
            if(!socket.isClosed() && socket.isConnected() && !socket.isInputShutdown() && !(socket instanceof SSLSocket)) {
                socket.shutdownInput();
            }
        } catch (Throwable e) {
            if(logErrors) {
                e.printStackTrace();
            }
        }

        try {
            if(!socket.isClosed() && socket.isConnected() && !socket.isOutputShutdown() && !(socket instanceof SSLSocket)) {
                socket.shutdownOutput();
            }
        } catch (Throwable e) {
            if(logErrors) {
                e.printStackTrace();
            }
        }

        try {
            // Only a connected, open socket is closed here; a socket that never connected is left
            // as it is.
            if(!socket.isClosed() && socket.isConnected()) {
                socket.close();
            }
        } catch (Throwable e) {
            if(logErrors) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same three-step close as closeResourceOnSocketAndSocket, with the SSL test applied to
     * getBaseSocket().
     */
    public static void closeResourceOnMisaRiaWrapperSocketAndSocket(MisaRiaSocketWrapper socket, boolean logErrors) {
        if(socket == null) {
            return;
        }

        try {
            // The wrapper itself is never an SSLSocket, so the wrapped socket decides whether
            // half-close is allowed.
            if(!socket.isClosed() && socket.isConnected() && !socket.isInputShutdown() && !(socket.getBaseSocket() instanceof SSLSocket)) {
                socket.shutdownInput();
            }
        } catch (Throwable e) {
            if(logErrors) {
                e.printStackTrace();
            }
        }

        try {
            if(!socket.isClosed() && socket.isConnected() && !socket.isOutputShutdown() && !(socket.getBaseSocket() instanceof SSLSocket)) {
                socket.shutdownOutput();
            }
        } catch (Throwable e) {
            if(logErrors) {
                e.printStackTrace();
            }
        }

        try {
            if(!socket.isClosed() && socket.isConnected()) {
                socket.close();
            }
        } catch (Throwable e) {
            if(logErrors) {
                e.printStackTrace();
            }
        }
    }

    public static Socket getOpenSocket(String address, int port, int connectionTimeoutInMilliseconds, int readTimeoutInMilliseconds) throws MisaRiaNetUtilException {
        // All flags false and all sizes zero, so the socket is opened with platform defaults apart
        // from the two timeouts.
        return getOpenSocket(address, port, connectionTimeoutInMilliseconds, readTimeoutInMilliseconds, false, false, false,
                false,0, 0, 0, 0);
    }

    /**
     * Timeouts are in milliseconds. A connection timeout of zero waits without limit, and a read
     * timeout of zero or less leaves reads blocking.
     */
    public static Socket getOpenSocket(String address, int port, int connectionTimeoutInMilliseconds, int readTimeoutInMilliseconds,
                                       boolean isKeepAlive, boolean isOOBInline, boolean isTcpNoDelay, boolean isReuseAddress,
                                       int sendBufferSize, int receiveBufferSize, int soLinger, int trafficClass) throws MisaRiaNetUtilException {

        Socket socket = null;
        boolean isError = false;
        try {
            socket = new Socket();

            // Each option is applied only when its flag is true or its value is above zero, so
            // false or zero keeps the platform default rather than forcing it off. All options are
            // set before connect so they are in effect for the connection.
            if(isKeepAlive) {
                socket.setKeepAlive(isKeepAlive);
            }

            if(isOOBInline) {
                socket.setOOBInline(isOOBInline);
            }

            if(isReuseAddress) {
                socket.setReuseAddress(isReuseAddress);
            }

            if(isTcpNoDelay) {
                socket.setTcpNoDelay(isTcpNoDelay);
            }

            if(sendBufferSize > 0) {
                socket.setSendBufferSize(sendBufferSize);
            }

            if(receiveBufferSize > 0) {
                socket.setReceiveBufferSize(receiveBufferSize);
            }

            if(soLinger > 0) {
                // A positive soLinger turns lingering on with that many seconds; zero or less
                // leaves the default.
                socket.setSoLinger(true, soLinger);
            }

            if(readTimeoutInMilliseconds > 0) {
                socket.setSoTimeout(readTimeoutInMilliseconds);
            }

            if(trafficClass > 0) {
                socket.setTrafficClass(trafficClass);
            }

            // Resolves the host name here. An unresolved host or a refused or timed-out connection
            // falls into the generic catch.
            socket.connect(new InetSocketAddress(address, port), connectionTimeoutInMilliseconds);
            return socket;
        } catch (BindException _e) {
            isError = true;
            // A BindException is reported separately because it signals that no local socket could
            // be bound, not that the remote side failed.
            throw new MisaRiaNetUtilException("can not connect by client socket:" + socket  + " because all socket to connect to address:" + address + " and port:" +  port + " are busy in this operating system - check OS settings,"
                    + " error caused by:", _e);
        } catch (Throwable e) {
            isError = true;
            throw new MisaRiaNetUtilException("can not connect by client socket:" + socket  + " caused by:", e);
        } finally {
            // On any failure the socket created above is closed quietly, with logErrors false, so
            // the caller gets only the exception and no open socket. On success isError stays
            // false and ownership passes to the caller.
            if(isError) {
                closeResourceOnSocketAndSocket(socket, false);
            }
        }
    }

    /**
     * Picks one address by priority: the first site-local, non-loopback address found returns at
     * once; otherwise the first other non-loopback address; otherwise InetAddress.getLocalHost().
     * A host with only loopback and one private-range address therefore gets the private one.
     */
    public static InetAddress getLocalHostLANAddress() throws MisaRiaNetUtilException {
        try {
            InetAddress candidateAddress = null;
            // Iterate all NICs (network interface cards)...
            for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                // Iterate all IP addresses assigned to each card...
                for (Enumeration inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements();) {
                    InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();
                    if (!inetAddr.isLoopbackAddress()) {
                        if (inetAddr.isSiteLocalAddress()) {
                            // Found non-loopback site-local address. Return it immediately...
                            return inetAddr;
                        }
                        else if (candidateAddress == null) {
                            // Found non-loopback address, but not necessarily site-local.
                            // Store it as a candidate to be returned if site-local address is not subsequently found...
                            candidateAddress = inetAddr;
                            // Note that we don't repeatedly assign non-loopback non-site-local addresses as candidates,
                            // only the first. For subsequent iterations, candidate will be non-null.
                        }
                    }
                }
            }
            if (candidateAddress != null) {
                // We did not find a site-local address, but we found some other non-loopback address.
                // Server might have a non-site-local address assigned to its NIC (or it might be running
                // IPv6 which deprecates the "site-local" concept).
                // Return this non-loopback candidate address...
                return candidateAddress;
            }
            // At this point, we did not find a non-loopback address.
            // Fall back to returning whatever InetAddress.getLocalHost() returns...
            InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
            if (jdkSuppliedAddress == null) {
                throw new MisaRiaNetUtilException("The JDK InetAddress.getLocalHost() method unexpectedly returned null.");
            }
            return jdkSuppliedAddress;
        }
        catch (Exception e) {
            // The one-argument constructor sets no cause, so initCause can attach it here. This
            // also wraps the null-result exception thrown just above.
            MisaRiaNetUtilException netUtilException =
                new MisaRiaNetUtilException("Failed to determine LAN address: " + e);
            netUtilException.initCause(e);
            throw netUtilException;
        }
    }

    /**
     * Treats the port as free when nothing on localhost accepts a connection within 50
     * milliseconds. Any IOException, including a refusal or the timeout, returns true; a
     * successful connect returns false. The probe socket is closed in finally either way.
     */
    public static boolean isAvailablePortOnLocalOS(int port) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("localhost", port), 50);

            return false;
        } catch (IOException e) {
            return true;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                //swallow the exception
            }
        }
    }

    /**
     * Returns null when the socket has no remote address, which is the case when it is not
     * connected. A failure while reading it, such as a null socket, gives an "unknown caused by:"
     * text instead of throwing.
     */
    public static String getRemoteAddressDetails(Socket socket) {
        String remoteAddress = null;
        try {
            SocketAddress socketAddress = socket.getRemoteSocketAddress();
            if(socketAddress != null) {
                remoteAddress = socketAddress.toString();
            }
        } catch (Throwable e) {
            remoteAddress = "unknown caused by:" + e.getMessage();
        }

        return remoteAddress;
    }
}
