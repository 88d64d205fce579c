/*
 * Builds a plain, unencrypted TCP server socket from the port, backlog and bind address inherited
 * from the base factory, then applies the base class's remaining socket settings before returning
 * it. Every failure is wrapped in MisaRiaServerSocketFactoryException. A BindException gets a
 * port-in-use message, extended with a Windows hint when the OS lookup reports Windows. Anything
 * else gets a generic message that keeps the original cause.
 */
package com.misaria.impl.server.jnative.defaults.factory.socket.nossl;

import com.misaria.impl.server.jnative.defaults.factory.socket.base.MisaRiaBaseServerSocketFactory;
import com.misaria.impl.server.jnative.defaults.factory.socket.exception.MisaRiaServerSocketFactoryException;
import com.misaria.impl.util.os.MisaRiaOSUtil;
import com.misaria.impl.util.os.exception.MisaRiaOSUtilException;
import com.misaria.impl.util.os.type.OSType;

import java.net.BindException;
import java.net.ServerSocket;

public class MisaRiaNoSSLServerSocketFactoryImpl extends MisaRiaBaseServerSocketFactory {
    @Override
    public ServerSocket produceServerSocket() throws MisaRiaServerSocketFactoryException {
        try {
            ServerSocket serverSocket = new ServerSocket(port, backlog, bindAddress);
            // Runs only after the constructor has already bound the socket, so these settings act
            // on a listening socket.
            setOtherPropertiesToSocket(serverSocket);
            return serverSocket;
        } catch (BindException e) {
            String standardMessage = "an error occurred during creating server socket on port:" + port + " caused by another process listening on them - error details:";
            OSType osType = null;
            try {
                osType = MisaRiaOSUtil.getOSType();
            } catch (MisaRiaOSUtilException e1) {
                // If the OS cannot be determined, the standard message is used and the
                // BindException stays the cause; the OS lookup failure itself is dropped.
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
}
