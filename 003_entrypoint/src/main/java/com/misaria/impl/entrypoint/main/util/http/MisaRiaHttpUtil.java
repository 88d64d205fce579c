package com.misaria.impl.entrypoint.main.util.http;

import com.misaria.impl.entrypoint.main.util.converter.io.exception.MisaRiaInputOutputConverterException;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.util.http.MisaRiaMimeType;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Basic util for HTTP/1.0 protocol. Now provides only methods for sends HTTP
 * response.
 */
public class MisaRiaHttpUtil {

    /**
     * Taken from the system container once, when the class is loaded.
     */
    protected static MisaRiaLogger misaRiaLogger = MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

    /**
     * Util method. Sends whole HTTP response.
     * 
     * @param responseStatus
     *            status of response
     * @param mimeType
     *            if not null, "Content-Type" http header will be set by his
     *            filed.
     * @param body
     *            if not null, this field will be send as a response body.
     * @param outputStream
     *            response will be send to this output stream
     */
    public static void sendHttpResponse(MisaRiaHttpResponseStatus responseStatus, MisaRiaMimeType mimeType, String body, OutputStream outputStream) {
        sendHttpResponse(responseStatus, mimeType, null, body, outputStream);
    }

    /**
     * Util method. Sends whole HTTP response.
     * 
     * @param responseStatus
     *            status of response
     * @param mimeType
     *            if not null, "Content-Type" http header will be set by his
     *            filed.
     * @param headers
     *            map with rest of header. Assume that you will set
     *            "Content-Type"
     *            in mimeType field.
     * @param outputStream
     *            response will be send to this output stream
     */
    public static void sendHttpResponse(MisaRiaHttpResponseStatus responseStatus, MisaRiaMimeType mimeType, Properties headers, OutputStream outputStream) {
        sendHttpResponse(responseStatus, mimeType, headers, null, outputStream);
    }

    /**
     * Util method. Sends whole HTTP response.
     * 
     * @param responseStatus
     *            status of response
     * @param mimeType
     *            if not null, "Content-Type" http header will be set by his
     *            filed.
     * @param headers
     *            map with rest of header. Assume that you will set
     *            "Content-Type"
     *            in mimeType field.
     * @param body
     *            if not null, this field will be send as a response body.
     * @param outputStream
     *            response will be send to this output stream
     */
    public static void sendHttpResponse(MisaRiaHttpResponseStatus responseStatus, MisaRiaMimeType mimeType, Properties headers, String body, OutputStream outputStream) {
        // Nothing is thrown to the caller. Every failure, including a null status, is only logged,
        // and the stream may then hold part of a response.
        try {
            if (responseStatus == null) {
                throw new IOException("sendResponse: status can not be null");
            }
            // The wrapping streams are neither closed nor kept, so the caller's stream stays open
            // after the response.
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
            PrintWriter pw = new PrintWriter(bufferedOutputStream);
            // Each header line ends with CRLF, and a bare CRLF ends the header block. No
            // Content-Length is written, so under HTTP/1.0 the body runs to the end of the
            // connection.
            pw.print("HTTP/1.0 " + responseStatus + "\r\n");
            if (mimeType != null) {
                pw.print("Content-Type: " + mimeType + "\r\n");
            }
            if (headers != null) {
                // Header order follows the Properties hash order, not insertion order. A
                // non-String key throws ClassCastException, which is only logged.
                Enumeration e = headers.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String value = headers.getProperty(key);
                    pw.print(key + ": " + value + "\r\n");
                }
            }
            pw.print("\r\n");

            // Flushing the writer first keeps the header text ahead of the body bytes, which go
            // straight to the buffered stream.
            pw.flush();
            if (body != null) {
                bufferedOutputStream.write(body.getBytes());
                bufferedOutputStream.flush();
            }
        } catch (Throwable th) {
            misaRiaLogger.log(4, LogMode.ERROR, "an error occurred during sending response caused by:", th);
        }
    }

    /**
     * Builds the same bytes as sendHttpResponse, in memory. Only a null status is reported,
     * wrapped in MisaRiaInputOutputConverterException. Write failures are swallowed inside
     * sendHttpResponse and yield a shorter array.
     */
    public static byte[] createHttpResponse(MisaRiaHttpResponseStatus responseStatus, MisaRiaMimeType mimeType, Properties headers, String body) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            if (responseStatus == null) {
                throw new IllegalArgumentException("createHttpResponse: status can not be null.");
            }
            sendHttpResponse(responseStatus, mimeType, headers, body, byteArrayOutputStream);
            // toByteArray returns a copy, so the reset in finally does not clear the returned
            // bytes.
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            throw new MisaRiaInputOutputConverterException("unexpected error occurred during creating http response caused by:", th);
        } finally {
            try {
                try {
                    byteArrayOutputStream.reset();
                } catch (Exception e) {
                    misaRiaLogger.log(3, LogMode.ERROR, "an error occurred during reset ByteArrayOutputStream caused by:", e);
                }
                byteArrayOutputStream.close();
            } catch (IOException e) {
                misaRiaLogger.log(32, LogMode.ERROR, "unexpected error occurred during closing ByteArrayOutputStream caused by:", e);
            }
        }

    }
}
