/*
 * Builds a TLS server socket on the inherited port, backlog and bind address, using a socket
 * factory that MisaRiaSecurityUtil builds from the configured certificate and private key files.
 * The twoWaySSLAuthentication flag picks the path: when set, the client certificate directory is
 * also passed in and the socket is told to demand a client certificate. The fields are read on
 * each produceServerSocket call, so the setters must run before it. Failures are wrapped the same
 * way as in the plain socket factory, including the Windows hint for a port already in use.
 */
package com.misaria.impl.server.jnative.defaults.factory.socket.ssl;

import com.misaria.impl.server.jnative.defaults.factory.socket.base.MisaRiaBaseServerSocketFactory;
import com.misaria.impl.server.jnative.defaults.factory.socket.exception.MisaRiaServerSocketFactoryException;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.os.exception.MisaRiaOSUtilException;
import com.misaria.impl.util.os.type.OSType;
import com.misaria.impl.util.security.MisaRiaSecurityUtil;

import java.net.BindException;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

public class MisaRiaSSLServerSocketFactoryImpl extends MisaRiaBaseServerSocketFactory {
    /**
     * Certificate file name, passed to the security util on both the one-way and two-way paths.
     */
    private String sslCertificateFileName;
    /**
     * Defaults to false, so unless the setter is called the one-way path runs and
     * setNeedClientAuth is never called.
     */
    private boolean twoWaySSLAuthentication;
    /**
     * Private key file name, also passed on both paths.
     */
    private String sslPrivateKeyFileName;
    /**
     * Read only on the two-way path; the one-way path ignores it.
     */
    private String clientSslCertificatesDirectoryPath;

    @Override
    public ServerSocket produceServerSocket() throws MisaRiaServerSocketFactoryException {
        try {
            SSLServerSocket serverSocket = null;
            if (!twoWaySSLAuthentication) {
                SSLServerSocketFactory sslServerSocketFactory = MisaRiaSecurityUtil.getOneWayAuthenticationSSLServerSocketFactory(sslCertificateFileName, sslPrivateKeyFileName);
                // The factory's return type is ServerSocket, so the cast is needed to reach
                // SSL-specific settings; the returned socket is already bound.
                serverSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port, backlog, bindAddress);
            } else{
                SSLServerSocketFactory sslServerSocketFactory = MisaRiaSecurityUtil.getTwoWayAuthenticationSSLServerSocketFactory(sslCertificateFileName, sslPrivateKeyFileName, clientSslCertificatesDirectoryPath);
                serverSocket =  (SSLServerSocket)sslServerSocketFactory.createServerSocket(port, backlog, bindAddress);
                // Makes the TLS handshake fail for a client that presents no certificate, rather
                // than merely requesting one as setWantClientAuth would.
                serverSocket.setNeedClientAuth(true);
            }
            // The shared base settings are applied to either variant, after the SSL-specific
            // setup.
            setOtherPropertiesToSocket(serverSocket);
            return serverSocket;
        } catch (BindException e) {
            String standardMessage = "an error occurred during creating server socket on port:" + port + " caused by another process listening on them - error details:";
            OSType osType = null;
            try {
                osType = MisaRiaOSUtil.getOSType();
            } catch (MisaRiaOSUtilException e1) {
                // The OS lookup failure is discarded, so the reported cause is still the original
                // BindException.
                throw new MisaRiaServerSocketFactoryException(standardMessage, e);
            }
            if (osType != null && osType.equals(OSType.WINDOWS)) {
                throw new MisaRiaServerSocketFactoryException("an error occurred during creating server socket on port:" + port + " caused by another process listening on them, server working on windows operation system, if you can not find another process that is listening on this port you must restart windows unfortunately - error details:", e);
            } else {
                throw new MisaRiaServerSocketFactoryException(standardMessage, e);
            }
        } catch (Throwable th) {
            throw new MisaRiaServerSocketFactoryException("an unexpected error occurred during creating server socket on port:" + port + " caused by:", th);
        }
    }

    public String getSslCertificateFileName() {
        return sslCertificateFileName;
    }

    public void setSslCertificateFileName(String sslCertificateFileName) {
        this.sslCertificateFileName = sslCertificateFileName;
    }

    public boolean isTwoWaySSLAuthentication() {
        return twoWaySSLAuthentication;
    }

    /**
     * A change affects only later produceServerSocket calls; sockets already produced keep the
     * setting they were built with.
     */
    public void setTwoWaySSLAuthentication(boolean twoWaySSLAuthentication) {
        this.twoWaySSLAuthentication = twoWaySSLAuthentication;
    }

    public String getSslPrivateKeyFileName() {
        return sslPrivateKeyFileName;
    }

    public void setSslPrivateKeyFileName(String sslPrivateKeyFileName) {
        this.sslPrivateKeyFileName = sslPrivateKeyFileName;
    }

    public String getClientSslCertificatesDirectoryPath() {
        return clientSslCertificatesDirectoryPath;
    }

    public void setClientSslCertificatesDirectoryPath(String clientSslCertificatesDirectoryPath) {
        this.clientSslCertificatesDirectoryPath = clientSslCertificatesDirectoryPath;
    }
}
