/*
 * Writes raw HTTP/1.0 responses to a caller's stream or into a byte array: a status line, fixed
 * and optional headers, a blank line and an optional text body. The two shorter sendHttpResponse
 * overloads pass null for the argument they lack and delegate to the five-argument one, which does
 * all the writing. createHttpResponse runs that same method against an in-memory stream. Every
 * response announces Connection: close, so each connection carries one response.
 */
package com.misaria.impl.util.http;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.interfaces.logger.MisaRiaLogger;
import com.misaria.interfaces.logger.enums.LogMode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

public class MisaRiaHttpUtil
{
    private MisaRiaHttpUtil() { }

    /**
     * Resolved once when the class loads, so the system container must be available before any
     * method here is first used.
     */
    protected static MisaRiaLogger misaRiaLogger =
            MisaRiaSystemContainer.getInstance().getMisaRiaLogger();

    public static void sendHttpResponse(final MisaRiaHttpResponseStatus responseStatus,
                                        final MisaRiaMimeType mimeType,
                                        final String body,
                                        final OutputStream outputStream)
    {
        sendHttpResponse(responseStatus, mimeType, null, body, outputStream);
    }

    public static void sendHttpResponse(final MisaRiaHttpResponseStatus responseStatus,
                                        final MisaRiaMimeType mimeType,
                                        final Properties headers,
                                        final OutputStream outputStream)
    {
        // Headers-only variant: with a null body neither Content-Length nor any payload bytes are
        // sent.
        sendHttpResponse(responseStatus, mimeType, headers, null, outputStream);
    }

    /**
     * Never throws: any failure, including a null status, is caught and logged, so the caller
     * cannot tell whether anything reached the stream. The stream is flushed but never closed, so
     * the caller keeps ownership of it.
     */
    public static void sendHttpResponse(final MisaRiaHttpResponseStatus responseStatus,
                                        final MisaRiaMimeType mimeType,
                                        final Properties headers,
                                        final String body,
                                        final OutputStream outputStream)
    {
        try
        {
            if (responseStatus == null)
                throw new IOException("sendResponse: status can not be null");
            final BufferedOutputStream bufferedOutputStream =
                    new BufferedOutputStream(outputStream);
            final PrintWriter pw = new PrintWriter(bufferedOutputStream);
            pw.print("HTTP/1.0 " + responseStatus + "\r\n");
            pw.print("Connection: close\r\n");
            if (mimeType != null)
                pw.print("Content-Type: " + mimeType + "\r\n");
            // Counts bytes in the platform default charset, the same encoding used to write the
            // body below; e.g. "héllo" is 6 bytes under UTF-8 but 5 under ISO-8859-1.
            if (body != null)
                pw.print("Content-Length: " + body.getBytes().length + "\r\n");
            if (headers != null)
            {
                // Properties keys come from a hash table, so extra headers appear in no fixed
                // order; a non-String key fails the cast and aborts the response through the catch
                // below.
                final Enumeration e = headers.keys();
                while (e.hasMoreElements())
                {
                    final String key = (String) e.nextElement();
                    final String value = headers.getProperty(key);
                    pw.print(key + ": " + value + "\r\n");
                }
            }
            pw.print("\r\n");
            // The writer must be flushed before the body bytes go directly to the buffered stream,
            // otherwise the body would be written ahead of the header text still held by the
            // writer.
            pw.flush();
            if (body != null)
            {
                bufferedOutputStream.write(body.getBytes());
                bufferedOutputStream.flush();
            }
        }
        catch (Throwable th)
        {
            misaRiaLogger.log(4, LogMode.ERROR,
                    "an error occurred during sending response caused by:", th);
        }
    }

    public static byte[] createHttpResponse(final MisaRiaHttpResponseStatus responseStatus,
                                            final MisaRiaMimeType mimeType,
                                            final Properties headers,
                                            final String body)
            throws IOException
    {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try
        {
            // Thrown here and wrapped by the catch below, so a null status reaches the caller as
            // an IOException and not as an empty array.
            if (responseStatus == null)
                throw new IllegalArgumentException("createHttpResponse: status can not be null.");
            // Errors inside this call are logged and swallowed, so they yield a partial or empty
            // array and no exception.
            sendHttpResponse(responseStatus, mimeType, headers, body, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }
        catch (Throwable th)
        {
            throw new IOException("unexpected error occurred during creating http response caused by:", th);
        }
        finally
        {
            try
            {
                byteArrayOutputStream.close();
            }
            catch (IOException e)
            {
                misaRiaLogger.log(32, LogMode.ERROR,
                        "unexpected error occurred during closing ByteArrayOutputStream caused by:", e);
            }
        }
    }
}
