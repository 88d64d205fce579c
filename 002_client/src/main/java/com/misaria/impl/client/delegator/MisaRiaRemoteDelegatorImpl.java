/*
 * Sends one request to a remote server over a fresh TCP socket and returns the deserialized reply.
 * Setters store connection settings in fields, and each delegate call reads them anew, so a change
 * applies to the next call and no socket outlives a call. delegate builds the socket, applies
 * options, optionally binds and then connects. It writes the serialized input through
 * MisaRiaCommunicationProtocolUtil, reads the reply bytes the same way, and closes the socket on
 * both success and failure. before and after do nothing.
 */
package com.misaria.impl.client.delegator;

import com.misaria.impl.util.communication.MisaRiaCommunicationProtocolUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.socket.MisaRiaClientSocket;
import com.misaria.interfaces.client.delegator.MisaRiaDelegator;
import com.misaria.interfaces.client.delegator.exception.MisaRiaDelegatorException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.serialize.MisaRiaSerializer;

import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;

public class MisaRiaRemoteDelegatorImpl implements MisaRiaDelegator {
    private MisaRiaLogger misaRiaLogger;
    private MisaRiaSerializer misaRiaSerializer;

    private SocketAddress socketAddressToConnectServer;
    private SocketAddress socketAddressToBindLocalAddress;
    private Proxy proxy;
    private SocketImpl socketImpl;
    /**
     * Flag options are applied only when true and numeric ones only when above zero, so false or 0
     * leaves the socket's own default untouched.
     */
    private boolean isKeepAlive = false;
    private boolean isOOBInline = false;
    private boolean isTcpNoDelay = false;
    private boolean isReuseAddress = false;
    private int sendBufferSize = 0;
    private int receiveBufferSize = 0;
    private int soLinger = 0;
    /**
     * Milliseconds a read may block before the socket throws, which delegate then wraps; 0 or less
     * skips setSoTimeout entirely.
     */
    private int readTimeout = 30000; //default: 30 sec
    private int trafficClass = 0;
    /**
     * Milliseconds allowed for connect; 0 or less makes delegate use the untimed connect instead.
     */
    private int connectionTimeout = 1000;

    public MisaRiaRemoteDelegatorImpl(MisaRiaLogger misaRiaLogger, MisaRiaSerializer misaRiaSerializer) {
        this.misaRiaLogger = misaRiaLogger;
        this.misaRiaSerializer = misaRiaSerializer;
    }

    @Override
    public void after() throws MisaRiaDelegatorException {

    }

    @Override
    public void before() throws MisaRiaDelegatorException {

    }

    @Override
    public MisaRiaOutputParameter delegate(MisaRiaInputParameter misaRiaInputParameter) throws MisaRiaDelegatorException {
        Socket socket = null;

        try {
            // A proxy takes precedence: a plain java.net.Socket is built and any socketImpl is
            // ignored. Without either, a default MisaRiaClientSocket is used.
            if (proxy != null) {
                socket = new Socket(proxy);
            } else {
                if (socketImpl != null) {
                    socket = new MisaRiaClientSocket(socketImpl);
                } else {
                    socket = new MisaRiaClientSocket();
                }
            }

            if (isKeepAlive) {
                socket.setKeepAlive(isKeepAlive);
            }
            if (isOOBInline) {
                socket.setOOBInline(isOOBInline);
            }
            if (isReuseAddress) {
                socket.setReuseAddress(isReuseAddress);
            }
            if (isTcpNoDelay) {
                socket.setTcpNoDelay(isTcpNoDelay);
            }
            if (sendBufferSize > 0) {
                socket.setSendBufferSize(sendBufferSize);
            }
            if (receiveBufferSize > 0) {
                socket.setReceiveBufferSize(receiveBufferSize);
            }
            // Enables linger with soLinger seconds, so close may block that long while unsent data
            // drains; for example, 5 waits up to five seconds.
            if (soLinger > 0) {
                socket.setSoLinger(true, soLinger);
            }
            if (readTimeout > 0) {
                socket.setSoTimeout(readTimeout);
            }
            if (trafficClass > 0) {
                socket.setTrafficClass(trafficClass);
            }
            // Binding must come before connect, which binds an unbound socket implicitly to an
            // ephemeral local port; a second bind would then fail.
            if (socketAddressToBindLocalAddress != null) {
                socket.bind(socketAddressToBindLocalAddress);
            }

            // A null server address makes connect throw, and the catch turns that into
            // MisaRiaDelegatorException like any other failure.
            if (connectionTimeout > 0) {
                socket.connect(socketAddressToConnectServer, connectionTimeout);
            } else {
                socket.connect(socketAddressToConnectServer);
            }

            // Serialization happens after connect, so a serializer failure still closes the opened
            // socket in the catch.
            byte[] misaRiaInputParameterAsByteArray = misaRiaSerializer.serialize(misaRiaInputParameter);
            MisaRiaCommunicationProtocolUtil.sendByteArrayByOutputStreamBasedOnIntMessageSize(socket, misaRiaInputParameterAsByteArray);
            byte[] misaRiaOutputParameterAsByteArray = MisaRiaCommunicationProtocolUtil.getByteArrayFromInputStreamBasedOnIntMessageSize(socket);
            // The target class is passed to the serializer inside an Object array. If another type
            // comes back, the cast throws ClassCastException, which is wrapped below.
            MisaRiaOutputParameter misaRiaOutputParameter = (MisaRiaOutputParameter) misaRiaSerializer.deserialize(misaRiaOutputParameterAsByteArray, new Object[]{MisaRiaOutputParameter.class});
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            return misaRiaOutputParameter;
        } catch (Throwable th) {
            // Catches Throwable, so errors as well as exceptions are wrapped. The message embeds
            // toString, listing every setting used for the attempt.
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, false);
            throw new MisaRiaDelegatorException("unexpected delegate error occurred (delegator wrapper:" + toString() + ") caused by:", th);
        }
    }


    /**
     * Must be set before delegate is called, since the value is read on each call.
     */
    public void setSocketAddressToConnectServer(SocketAddress socketAddressToConnectServer) {
        this.socketAddressToConnectServer = socketAddressToConnectServer;
    }

    public void setSocketAddressToBindLocalAddress(SocketAddress socketAddressToBindLocalAddress) {
        this.socketAddressToBindLocalAddress = socketAddressToBindLocalAddress;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public void setSocketImpl(SocketImpl socketImpl) {
        this.socketImpl = socketImpl;
    }

    public void setKeepAlive(boolean keepAlive) {
        isKeepAlive = keepAlive;
    }

    public void setOOBInline(boolean OOBInline) {
        isOOBInline = OOBInline;
    }

    public void setTcpNoDelay(boolean tcpNoDelay) {
        isTcpNoDelay = tcpNoDelay;
    }

    public void setReuseAddress(boolean reuseAddress) {
        isReuseAddress = reuseAddress;
    }

    public void setSendBufferSize(int sendBufferSize) {
        this.sendBufferSize = sendBufferSize;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public void setSoLinger(int soLinger) {
        this.soLinger = soLinger;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setTrafficClass(int trafficClass) {
        this.trafficClass = trafficClass;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    @Override
    public String toString() {
        // The label reads MisaRiaSocketDelegatorImpl rather than this class's name, so error
        // messages from delegate carry that text.
        return "MisaRiaSocketDelegatorImpl{" +
                "connectionTimeout=" + connectionTimeout +
                ", misaRiaLogger=" + misaRiaLogger +
                ", misaRiaSerializer=" + misaRiaSerializer +
                ", socketAddressToConnectServer=" + socketAddressToConnectServer +
                ", socketAddressToBindLocalAddress=" + socketAddressToBindLocalAddress +
                ", proxy=" + proxy +
                ", socketImpl=" + socketImpl +
                ", isKeepAlive=" + isKeepAlive +
                ", isOOBInline=" + isOOBInline +
                ", isTcpNoDelay=" + isTcpNoDelay +
                ", isReuseAddress=" + isReuseAddress +
                ", sendBufferSize=" + sendBufferSize +
                ", receiveBufferSize=" + receiveBufferSize +
                ", soLinger=" + soLinger +
                ", readTimeout=" + readTimeout +
                ", trafficClass=" + trafficClass +
                '}';
    }
}
