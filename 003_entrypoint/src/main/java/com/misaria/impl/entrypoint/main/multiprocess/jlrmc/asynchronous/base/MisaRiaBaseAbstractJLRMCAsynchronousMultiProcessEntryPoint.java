/*
 * Turns a raw binary request into routing fields and hands them to a subclass for asynchronous
 * handling. doBinaryInternalEntry deserializes the bytes with the inherited serializer and reads
 * the application, bus, service, session, request and method names. It passes these, the socket
 * and the untouched bytes to the abstract doBinaryAsynchronousInternalEntry. If any step throws,
 * the error is logged and the socket is closed; on success the socket stays open for the subclass.
 */
package com.misaria.impl.entrypoint.main.multiprocess.jlrmc.asynchronous.base;

import com.misaria.impl.entrypoint.main.multiprocess.jlrmc.base.MisaRiaBaseAbstractJLRMCMultiProcessEntryPoint;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.logger.enums.LogMode;

import java.net.Socket;

public abstract class MisaRiaBaseAbstractJLRMCAsynchronousMultiProcessEntryPoint extends MisaRiaBaseAbstractJLRMCMultiProcessEntryPoint {

    public MisaRiaBaseAbstractJLRMCAsynchronousMultiProcessEntryPoint(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
    }

    @Override
    public void doBinaryInternalEntry(Socket socket, byte[] misaRiaInputParameterAsByteArray, StringBuilder misaRiaInputParameterAsUTF8String) {
        // Set only after the subclass call returns normally; with wasError it decides in the
        // finally block whether this method must still close the socket.
        boolean wasDoBinaryAsynchronousInternalEntry = false;
        boolean wasError = false;
        try {
            MisaRiaInputParameter misaRiaInputParameter = misaRiaSerializer.deserialize(misaRiaInputParameterAsByteArray);
            String applicationName = misaRiaInputParameter.getApplicationName();
            String busName = misaRiaInputParameter.getAsynchronousBusName();
            String serviceName = misaRiaInputParameter.getServiceName();
            String sessionId = misaRiaInputParameter.getSessionId();
            String requestId = misaRiaInputParameter.getRequestId();
            String methodName = misaRiaInputParameter.getMethodName();
            // The original bytes travel with the extracted fields, so the subclass gets both the
            // payload and its routing data.
            doBinaryAsynchronousInternalEntry(socket, misaRiaInputParameterAsByteArray, applicationName, serviceName, methodName, busName, sessionId, requestId);
            wasDoBinaryAsynchronousInternalEntry = true;
        } catch (Throwable th) {
            misaRiaLogger.log(1, LogMode.ERROR, "unexpected error occurred during invoke doBinaryAsynchronousInternalEntry ,error details:", th);
            wasError = true;
        } finally {
            if (wasError) {
                // A throw from deserialization, a getter or the subclass call leaves the flag
                // false, so the socket and its resources are released here.
                if (!wasDoBinaryAsynchronousInternalEntry) {
                    //release resource on socket and socket
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
                }
            }
        }
    }


    public abstract void doBinaryAsynchronousInternalEntry(Socket socket, byte[] misaRiaInputParameterAsByteArray, String applicationName, String serviceName, String methodName, String busName, String sessionId, String requestId);

}
