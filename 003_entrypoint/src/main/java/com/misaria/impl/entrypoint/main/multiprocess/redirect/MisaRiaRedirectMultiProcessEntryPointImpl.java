/*
 * Answers one plain HTTP request per socket with a redirect to the port of a running microservice
 * process. The microservice is chosen by the first path segment of the request URI.
 * doInternalEntry parses the request line and headers through the Apache HttpCore session buffer
 * and parser helpers, then reads the Host header and the first path segment. It asks the process
 * manager for that microservice's runtime detail and replies 302 with a Location on the same host
 * but the service's own port. Every path, whether 400, 404, 302 or 500, ends by closing the
 * socket, so one socket carries exactly one request.
 */
package com.misaria.impl.entrypoint.main.multiprocess.redirect;

import com.misaria.impl.entrypoint.main.multiprocess.base.MisaRiaBaseAbstractMultiProcessEntryPoint;
import com.misaria.impl.entrypoint.main.multiprocess.webservice.http.exception.MisaRiaHttpException;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaHttpResponseStatus;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaHttpUtil;
import com.misaria.impl.util.http.MisaRiaMimeType;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.manager.microserviceprocess.microservice.runtime.MisaRiaOSProcessAsMicroserviceRuntimeDetail;

import java.net.Socket;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.config.MessageConstraints;
import org.apache.http.impl.io.DefaultHttpRequestParserFactory;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.SessionInputBufferImpl;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;

public class MisaRiaRedirectMultiProcessEntryPointImpl extends MisaRiaBaseAbstractMultiProcessEntryPoint {

    /**
     * Size given to SessionInputBufferImpl for its internal read buffer while parsing the request
     * line and headers.
     */
    private static final int BUFFER_SIZE = 512;

    /**
     * Matched as a lowercase substring of the Connection header value, so a value such as
     * "Keep-Alive, Upgrade" also matches.
     */
    private static final String KEEP_ALIVE = "keep-alive";

    /**
     * Handed to the socket wrapper only when checkKeepAlive is on and a keep-alive Connection
     * header is seen; it stays 0 until the setter is called.
     */
    private int keepAliveOverNetProtocolTimeInMillis = 0;

    private boolean checkKeepAlive = false;

    /**
     * Chooses the scheme written into the Location URL: https when true, otherwise http.
     */
    private boolean httpsRedirection = false;

    public MisaRiaRedirectMultiProcessEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
    }

    public void setKeepAliveOverNetProtocolTimeInMillis(int keepAliveOverNetProtocolTimeInMillis) {
        this.keepAliveOverNetProtocolTimeInMillis = keepAliveOverNetProtocolTimeInMillis;
    }

    public void setCheckKeepAlive(boolean checkKeepAlive) {
        this.checkKeepAlive = checkKeepAlive;
    }

    public void setHttpsRedirection(boolean httpsRedirection){
        this.httpsRedirection = httpsRedirection;
    }

    /**
     * Implemented atypical mechanism for keep alive. Function works only when header "Connection" is also present
     * which is set to "keep-alive".
     */
    @Override
    public void doInternalEntry(Socket socket) {
        // Stays null unless a Host header is present; null after the header loop triggers the 400
        // reply.
        String requestedHostName = null;
        try {
            // Only the request line and headers are parsed; any request body is never read before
            // the socket is closed.
            SessionInputBuffer sessionInputBuffer = getSessionInputBuffer(socket);
            HttpRequest request = getHttpRequest(sessionInputBuffer);
            String uri = request.getRequestLine().getUri();
            // The query string is cut off only for the microservice lookup; the redirect URL keeps
            // the full uri including its parameters.
            int qmi = uri.indexOf('?');
            String uriWithoutParams = null;
            if (qmi < 0) {
                uriWithoutParams = uri;
            } else {
                uriWithoutParams = uri.substring(0, qmi);
            }
            Header[] headers = request.getAllHeaders();
            for (Header header : headers) {
                String headerName = header.getName();
                String headerValue = header.getValue();
                if (debugLogMode == 1) {
                    misaRiaLogger.debug("Header : " + headerName + ":" + headerValue);
                }
                // When checkKeepAlive is on, the socket must be a MisaRiaSocketWrapper; otherwise
                // the cast throws and the request falls into the 500 path below.
                if (checkKeepAlive && headerName.equalsIgnoreCase("Connection")) {
                    if (headerValue != null && headerValue.toLowerCase().contains(KEEP_ALIVE)) {
                        if (debugLogMode == 1) {
                            misaRiaLogger.log(2, LogMode.DEBUG, "set keepAliveOverNetProtocol to true on socket");
                        }
                        MisaRiaSocketWrapper misaRiaSocketWrapper = (MisaRiaSocketWrapper) socket;
                        misaRiaSocketWrapper.setKeepAliveOverNetProtocol(true);
                        misaRiaSocketWrapper.setKeepAliveOverNetProtocolTime(keepAliveOverNetProtocolTimeInMillis);
                    }
                }
                // If several Host headers arrive, the last one wins. Any port is dropped, so
                // "shop.local:8080" yields "shop.local", because the redirect substitutes the
                // microservice's own port.
                if (headerName.equalsIgnoreCase("Host")) {
                    int sci = headerValue.indexOf(":");
                    if (sci < 0) {
                        requestedHostName = headerValue;
                    } else {
                        requestedHostName = headerValue.substring(0, sci);
                    }
                }
            }
            if (requestedHostName == null) {
                MisaRiaHttpUtil.sendHttpResponse(MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, MisaRiaMimeType.TEXT_HTML,
                        "<html><head></head><body>" +
                                "No Host header provided." +
                                "</body></html>", socket.getOutputStream());
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
                return;
            }
            // Example: "/orders/list" splits into "", "orders", "list", so the microservice name
            // is "orders". A bare "/" yields fewer than two segments and gets a 404.
            String[] splitedUri = uriWithoutParams.split("/");
            if (splitedUri.length < 2) {
                MisaRiaHttpUtil.sendHttpResponse(MisaRiaHttpResponseStatus.HTTP_404_NOT_FOUND, MisaRiaMimeType.TEXT_HTML,
                        "<html><head></head><body>" +
                                "Cannot find microservice with given context." +
                                "</body></html>", socket.getOutputStream());
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
                return;
            }
            String microserviceName = splitedUri[1];

            MisaRiaOSProcessAsMicroserviceRuntimeDetail misaRiaOSProcessAsMicroserviceRuntimeDetails =
                    misaRiaProcessManager.getMisaRiaOSProcessAsMicroserviceRuntimeDetails(microserviceName);
            // An unknown name and a known but stopped process get the same 404 reply.
            if (misaRiaOSProcessAsMicroserviceRuntimeDetails == null || !misaRiaOSProcessAsMicroserviceRuntimeDetails.isRunning()) {
                MisaRiaHttpUtil.sendHttpResponse(MisaRiaHttpResponseStatus.HTTP_404_NOT_FOUND, MisaRiaMimeType.TEXT_HTML,
                        "<html><head></head><body>" +
                                "Cannot find microservice with given context." +
                                "</body></html>", socket.getOutputStream());
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
                return;
            }

            String microserviceAddress = (httpsRedirection?"https":"http")+"://" + requestedHostName + ":" +
                    misaRiaOSProcessAsMicroserviceRuntimeDetails.getServicePort() +
                    uri;

            Properties properties = new Properties();
            properties.put("Location", microserviceAddress);
            // Connection close matches the unconditional socket close that follows, even if
            // keep-alive was flagged on the wrapper above.
            properties.put("Connection", "close");
            MisaRiaHttpUtil.sendHttpResponse(MisaRiaHttpResponseStatus.HTTP_302_FOUND, MisaRiaMimeType.TEXT_HTML, properties,
                    "<html><head></head><body>" +
                            "Page moved " +
                            "<a href=\"" + microserviceAddress + "\">here</a>." +
                            "</body></html>", socket.getOutputStream());
            MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
        } catch (Throwable th) {
            // Parse failures reach here too, wrapped as MisaRiaHttpException by the helpers below,
            // so malformed requests get a 500 rather than a 400.
            misaRiaLogger.log(1, LogMode.ERROR, "an error occurred during executing transmission command caused by:", th);
            try {
                /**
                 * Information about what happened.
                 */
                MisaRiaHttpUtil.sendHttpResponse(MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR,
                        MisaRiaMimeType.TEXT_PLAIN, getErrorMessage(th), socket.getOutputStream());
            } catch (Throwable th2) {
                misaRiaLogger.error("an error occurred during creating and sending error message caused by:", th2);
            } finally {
                // The socket is closed whether or not the error reply could be written.
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
            }
            return;
        }
    }

    /**
     * Binds a fresh buffer to the socket's input stream for each request. Any failure, including
     * one from getInputStream, is rethrown as MisaRiaHttpException.
     */
    private SessionInputBuffer getSessionInputBuffer(Socket socket) throws MisaRiaHttpException {
        try {
            HttpTransportMetricsImpl metrics = new HttpTransportMetricsImpl();
            SessionInputBufferImpl sessionInputBuffer =
                    new SessionInputBufferImpl(metrics, BUFFER_SIZE);

            sessionInputBuffer.bind(socket.getInputStream());
            return sessionInputBuffer;
        } catch (Throwable th) {
            throw new MisaRiaHttpException("an error occurred during create SessionInputBuffer caused by:", th);
        }
    }

    /**
     * Uses the default request parser with default message constraints; parse blocks until the
     * request line and all headers have been read from the buffer.
     */
    private HttpRequest getHttpRequest(SessionInputBuffer sessionInputBuffer) throws MisaRiaHttpException {
        try {
            HttpMessageParser<HttpRequest> requestParser = DefaultHttpRequestParserFactory.INSTANCE
                    .create(sessionInputBuffer,
                            MessageConstraints.DEFAULT);
            return requestParser.parse();
        } catch (Throwable th) {
            throw new MisaRiaHttpException("an error occurred during parse http request caused by:", th);
        }
    }

    /**
     * Silent error mode hides everything and returns a fixed pointer to the logs; otherwise silent
     * stack trace mode decides whether the throwable's text is appended.
     */
    private String getErrorMessage(Throwable th) {
        if (!isSilentErrorMessageMode) {
            StringBuilder sb = new StringBuilder("unexpected error occurred during invoke " +
                    "MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl");
            if (!isSilentStackTraceMode) {
                sb.append(" caused by:");
                sb.append(MisaRiaUtil.getStringFromThrowable(th));
            } else {
                sb.append(" stack trace view is off");
            }
            return sb.toString();
        } else {
            return "unexpected error occurred during execute request, server is in silent error mode, " +
                    "see logs for details";
        }
    }

}
