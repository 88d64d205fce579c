/*
 * Serves GET requests on a socket and answers in JSON. The code parses each request with Apache
 * HttpCore, checks Content-Type, Accept, the method and the query string, and turns any rejection
 * into an error response before returning null. A valid request's method, path, headers and body
 * go to the information command interpreter, and a non-null result object is written back as JSON.
 * On failure, doInternalEntry sends a 500 and closes the socket; on success it reads keep-alive
 * flags from the socket by reflection to decide whether to close it. The thread pool for the error
 * path exists only between start and stop.
 */
package com.misaria.impl.entrypoint.main.information.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.misaria.command.interpreter.information.function.http.result.MisaRiaInformationHttpCommandInterpreterFunctionResult;
import com.misaria.command.interpreter.information.main.http.MisaRiaMainServerInformationHttpCommandInterpreter;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.impl.entrypoint.main.base.MisaRiaBaseAbstractMainServerEntryPoint;
import com.misaria.impl.entrypoint.main.elastic.http.exception.MisaRiaHttpException;
import com.misaria.impl.entrypoint.main.elastic.http.exception.MisaRiaParseRequestException;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.json.MisaRiaHttpJsonOutputConverterImpl;
import com.misaria.impl.entrypoint.main.util.http.parser.header.accept.AcceptHeaderParser;
import com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy.impl.RFC2616CompliantAcceptHeaderStrategyImpl;
import com.misaria.impl.entrypoint.main.util.http.parser.header.content.type.ContentTypeHeaderParser;
import com.misaria.impl.entrypoint.main.util.http.parser.header.exception.HeaderParserException;
import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.impl.service.converter.jackson.impl.json.MisaRiaJacksonObjectToJsonConverterImpl;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.concurrent.executor.MisaRiaConcurrentTaskExecutor;
import com.misaria.impl.util.concurrent.task.exception.MisaRiaTaskCallableException;
import com.misaria.impl.util.concurrent.task.impl.MisaRiaBlockingMapTaskCallable;
import com.misaria.impl.util.http.MisaRiaHttpResponseStatus;
import com.misaria.impl.util.http.MisaRiaHttpUtil;
import com.misaria.impl.util.http.MisaRiaMimeType;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.interfaces.entrypoint.converter.MisaRiaOutputConverter;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;
import com.misaria.singleton.manager.MisaRiaSingletonManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.config.MessageConstraints;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentLengthStrategy;
import org.apache.http.impl.entity.LaxContentLengthStrategy;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.impl.io.ContentLengthInputStream;
import org.apache.http.impl.io.DefaultHttpRequestParserFactory;
import org.apache.http.impl.io.HttpTransportMetricsImpl;
import org.apache.http.impl.io.IdentityInputStream;
import org.apache.http.impl.io.SessionInputBufferImpl;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.util.EntityUtils;

/**
 * Handles one request per doInternalEntry call, sharing converters, the interpreter and the
 * executor across calls.
 */
public class MisaRiaInformationHttpMainServerEntryPointImpl extends MisaRiaBaseAbstractMainServerEntryPoint {

    /**
     * Passes true to the superclass constructor.
     */
    public MisaRiaInformationHttpMainServerEntryPointImpl() {
        this(true);
    }

    public MisaRiaInformationHttpMainServerEntryPointImpl(boolean logPeriodicOnDebug) {
        super(logPeriodicOnDebug);
    }

    /**
     * Size in bytes of the Apache session buffer that reads the request line and headers from the
     * socket input stream.
     */
    private static final int BUFFER_SIZE = 512;

    /**
     * Number of threads in the executor that drains unread client input before a 500 is sent.
     */
    private final static int ERROR_THREAD_POOL_SIZE = 32;
    /**
     * Chunk size for that drain loop; a read shorter than this ends the drain.
     */
    private final static int ERROR_BUFFER_SIZE = 512;

    /**
     * Matched as a substring of the lowercased Connection header value, so "Keep-Alive, Upgrade"
     * matches too.
     */
    private static final String KEEP_ALIVE = "keep-alive";

    /**
     * Handed to the socket wrapper when a Connection keep-alive header is seen; stays 0 unless the
     * setter is called.
     */
    private int keepAliveOverNetProtocolTimeInMillis = 0;
    /**
     * While false, the Connection header is ignored and this class never sets keep-alive flags on
     * the socket.
     */
    private boolean checkKeepAlive = false;

    public void setKeepAliveOverNetProtocolTimeInMillis(int keepAliveOverNetProtocolTimeInMillis) {
        this.keepAliveOverNetProtocolTimeInMillis = keepAliveOverNetProtocolTimeInMillis;
    }

    public void setCheckKeepAlive(boolean checkKeepAlive) {
        this.checkKeepAlive = checkKeepAlive;
    }

    /**
     * Created in start and shut down in stop, so start must run before a request reaches the error
     * path that uses it.
     */
    private MisaRiaConcurrentTaskExecutor misaRiaConcurrentTaskExecutor;

    @Override
    public void start() {
        super.start();
        // Created after the superclass start, giving each start a fresh pool of
        // ERROR_THREAD_POOL_SIZE threads.
        misaRiaConcurrentTaskExecutor = new MisaRiaConcurrentTaskExecutor(ERROR_THREAD_POOL_SIZE);
    }

    @Override
    public void stop() {
        super.stop();
        // The executor stays null if start never ran, so it is shut down only when present.
        if (misaRiaConcurrentTaskExecutor != null) {
            misaRiaConcurrentTaskExecutor.shutdownThreadPool();
        }
    }

    /**
     * Writes JSON error bodies for the 405 and query-string rejections and for 500 failures;
     * header rejections pass null and get plain text instead.
     */
    private MisaRiaOutputConverter outputConverter = new MisaRiaHttpJsonOutputConverterImpl(false);
    /**
     * Turns a successful command's result object into the JSON response body.
     */
    private MisaRiaObjectToStringConverter objectToStringConverter = new MisaRiaJacksonObjectToJsonConverterImpl(new ObjectMapper());
    /**
     * Fetched once per instance from the singleton manager and cast to the interpreter type.
     */
    private MisaRiaMainServerInformationHttpCommandInterpreter misaRiaMainServerInformationHttpCommandInterpreter =
            (MisaRiaMainServerInformationHttpCommandInterpreter) MisaRiaSingletonManager.getInstanceObjectByClass(MisaRiaMainServerInformationHttpCommandInterpreter.class);

    /**
     * Parses the request, runs the command and sends the response, then chooses between closing
     * the socket and leaving it open. The three locals below carry the error state from the catch
     * blocks into the finally block.
     */
    @Override
    public void doInternalEntry(Socket socket, String serverName) {
        boolean wasError = false;
        Throwable functionThrowable = null;
        MisaRiaHttpResponseStatus errorResponseStatus = null;

        ParsedHttpRequest parsedHttpRequest = null;
        try {
            parsedHttpRequest = parseHttpRequestFromSocket(socket);
            // Null means the parser already sent an error response and drained the body; the
            // finally block still runs with wasError false and applies the keep-alive check.
            if (parsedHttpRequest == null) {
                return;
            }
            // The method handed over is always "GET", because the parser rejects every other
            // method.
            MisaRiaInformationHttpCommandInterpreterFunctionResult result =
                    misaRiaMainServerInformationHttpCommandInterpreter.doCommand(parsedHttpRequest.httpMethod, parsedHttpRequest.uri, parsedHttpRequest.headers, parsedHttpRequest.bodyAsString);
            String body;
            // A null result object gives no body and no content type, so only the status and the
            // interpreter's headers are sent.
            if(result.getResultObject()!=null){
                body = objectToStringConverter.toString(result.getResultObject());
            }else{
                body = null;
            }
            MisaRiaHttpUtil.sendHttpResponse(result.getResponseStatus(),
                    body != null ? MisaRiaMimeType.APPLICATION_JSON : null,
                            result.getResponseHeaders(),
                    body,
                    socket.getOutputStream());
        } catch (MisaRiaHttpException e) {
            // The deepest message in the cause chain, which is where the parser's
            // closed-connection message surfaces.
            String errorMessage = MisaRiaUtil.getHighestMessageFromThrowable(e);
            // A client that hung up gets no error response: the socket is closed with false and
            // the method returns.
            if (errorMessage != null && errorMessage.contains("Client closed connection")) {
                misaRiaLogger.log(7, LogMode.WARN, "http client closed connection before receiving data by socket:" + socket + " read data:" + parsedHttpRequest);
                MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, false);
                return;
            }
            // Other HTTP failures become a 500, sent from the finally block once the input has
            // been drained.
            functionThrowable = e;
            errorResponseStatus = MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR;
            misaRiaLogger.log(72, LogMode.ERROR, "an error occurred during parsing request caused by:", e);
            wasError = true;
            //read all remaining data from client input stream before the error response is sent
            //wait timeout depends on exception class name
            int waitTimeout;
            // Picks how long to wait for the drain: 100 when the exception's class name contains
            // the Apache prefix, 500 otherwise.
            if (e.getClass().getName().contains(APACHE_CLASS_NAME_PREFIX)) {
                waitTimeout = 100;
            } else {
                waitTimeout = 500;
            }
            // The key "full_input_stream" names this task's result and must match the key passed
            // to getResultObject below; the socket travels as the only task argument.
            MisaRiaBlockingMapTaskCallable misaRiaBlockingMapTaskCallableOutputMessage = new MisaRiaBlockingMapTaskCallable("full_input_stream", waitTimeout
                    , new Object[]{socket}
                    , MisaRiaSystemContainer.getInstance().getMisaRiaLogger()) {
                @Override
                public Object task(Object[] args) throws Throwable {
                    Socket inputSocket = (Socket) args[0];
                    InputStream inputStream = inputSocket.getInputStream();
                    byte[] buffer = new byte[ERROR_BUFFER_SIZE];
                    int readCount;
                    // Reads until end of stream or until a read returns fewer than 512 bytes, so
                    // reads of 512, 512 and 300 bytes stop after the third. A client that sends
                    // nothing keeps read blocked, and only the wait timeout bounds that.
                    while ((readCount = inputStream.read(buffer, 0, ERROR_BUFFER_SIZE)) != -1) {
                        if (readCount < ERROR_BUFFER_SIZE) {
                            break;
                        }
                    }
                    return null;
                }
            };
            try {
                // getResultObject waits for the task up to the timeout; a timeout or task failure
                // arrives as MisaRiaTaskCallableException and is only logged, so the error response
                // is still sent.
                misaRiaConcurrentTaskExecutor.execute(misaRiaBlockingMapTaskCallableOutputMessage);
                misaRiaBlockingMapTaskCallableOutputMessage.getResultObject("full_input_stream");
            } catch (MisaRiaTaskCallableException taskException) {
                misaRiaLogger.log(73, LogMode.ERROR, "an error occurred during wait for reading all input stream data caused by:", taskException);
            }
        } catch (Throwable th) {
            // Any other throwable, including the wrapped parse exception, also becomes a 500 but
            // skips the drain.
            functionThrowable = th;
            errorResponseStatus = MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR;
            misaRiaLogger.log(74, LogMode.ERROR, "an unexpected error occurred during handling request caused by:", th);
            wasError = true;
        } finally {
            // On error, sends a JSON error with the stack trace through outputConverter, and the
            // inner finally closes the socket whether or not sending worked.
            if (wasError) {
                try {
                    sendErrorResponse(outputConverter, errorResponseStatus, getErrorMessage(functionThrowable), functionThrowable, socket);
                } catch (Throwable th) {
                    // A failure while building or writing the error response is only logged,
                    // because the socket gets closed next anyway.
                    misaRiaLogger.error("an error occurred during creating and sending error message caused by:", th);
                } finally {
                    //close socket
                    MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
                }
            } else {
                try {
                    // The keep-alive methods are looked up by name on the socket's runtime class.
                    // If that class lacks them, getMethod throws and the catch below only logs it.
                    Class objectClass = socket.getClass();
                    Method method = objectClass.getMethod("isKeepAliveOverNetProtocol");
                    boolean isKeepAliveOverNetProtocol = (Boolean) method.invoke(socket);
                    // Without the keep-alive flag, which only the Connection header check in the
                    // parser sets, the socket is closed after one response.
                    if (!isKeepAliveOverNetProtocol) {
                        MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
                        if (misaRiaLogger.getLogMode().equals(LogMode.DEBUG)) {
                            misaRiaLogger.log(2, LogMode.DEBUG, "socket:" + socket + " closed because is not in keep alive over net protocol mode");
                        }
                    } else {
                        // With the flag set, the socket stays open and is marked with the finish
                        // flag set to true.
                        method = objectClass.getMethod("setFinishConnectionOnKeepAliveOverNetProtocol", boolean.class);
                        method.invoke(socket, true);
                        if (debugLogMode == 1) {
                            misaRiaLogger.log(75, LogMode.DEBUG, "socket:" + socket + " will not close because is in keep alive over net protocol mode");
                        }
                    }
                } catch (Throwable th) {
                    misaRiaLogger.log(76, LogMode.ERROR, "an unexpected error occurred during finishing doProcess method caused by:", th);
                }
            }
        }
    }

    /**
     * Class-name prefix of Apache HttpCore types, used to pick the shorter drain timeout.
     */
    private static final String APACHE_CLASS_NAME_PREFIX = "org.apache.http";

    /**
     * Parses the request line, headers and body from the socket. Checks run in a fixed order:
     * Content-Type, Accept, a required Content-Type, Content-Type against Accept, GET only, no
     * query string. The first failed check sends its error, drains the body and returns null. HTTP
     * exceptions from the helpers are rethrown unchanged, and any other throwable, including I/O
     * errors while reading the body or sending an error, is wrapped in
     * MisaRiaParseRequestException.
     */
    private ParsedHttpRequest parseHttpRequestFromSocket(Socket socket) throws MisaRiaHttpException, MisaRiaParseRequestException {
        Header[] headers;
        MisaRiaMimeType contentTypeMimeType = null;
        MisaRiaMimeType acceptMimeType = null;
        long timeStart = 0;
        try {
            // A new buffer bound to the socket's input stream is made for each call.
            SessionInputBuffer sessionInputBuffer = this.getSessionInputBuffer(socket);
            HttpRequest request = getHttpRequest(sessionInputBuffer);

            String uri = request.getRequestLine().getUri();

            // Splits at the first '?': "/info?x=1" gives "/info" and "x=1", while "/info?" gives
            // an empty, non-null parameter string.
            int qmi = uri.indexOf('?');
            String uriWithoutParams;
            String uriParams;
            if (qmi < 0) {
                uriWithoutParams = uri;
                uriParams = null;
            } else {
                uriWithoutParams = uri.substring(0, qmi);
                uriParams = uri.substring(qmi + 1);
            }
            String method = request.getRequestLine().getMethod();

            //perform headers validation
            headers = null;
            // Keeps headers null when the request has none, which the checks below rely on.
            if (request.getAllHeaders() != null && request.getAllHeaders().length > 0) {
                headers = request.getAllHeaders();
            }

            //first check Content-type before Accept header
            if (headers != null) {
                // Every Content-Type header is parsed, so with duplicates each must be JSON, and
                // the last one is kept.
                for (Header header : headers) {
                    if (header.getName().equalsIgnoreCase("Content-Type")) {
                        try {
                            contentTypeMimeType = ContentTypeHeaderParser.parse(header.getValue());
                        } catch (HeaderParserException e) {
                            // A null converter sends the parser's message as plain text. Draining
                            // the body then moves the stream past this request.
                            sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, e.getMessage(), socket);
                            //read all data from socket
                            this.readAllInputStreamData(request, sessionInputBuffer);
                            return null;
                        }

                        // Any parsed type other than application/json is answered with 415.
                        if (!contentTypeMimeType.equals(MisaRiaMimeType.APPLICATION_JSON)) {
                            sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_415_UNSUPPORTED_MEDIA_TYPE, "Wrong Content-Type header:" + header.getValue() + ", supported types: " + MisaRiaMimeType.APPLICATION_JSON + ".", socket);
                            this.readAllInputStreamData(request, sessionInputBuffer);
                            return null;
                        }
                    }
                }
            }

            //second check accept header
            if (headers != null) {
                for (Header header : headers) {
                    //search for Accept header
                    if (header.getName().equalsIgnoreCase("Accept")) {
                        try {
                            // Picks the best match between the Accept value and the single
                            // supported type using the RFC 2616 strategy; null means nothing
                            // matched, which gives 406.
                            acceptMimeType = AcceptHeaderParser.bestMimeType(RFC2616CompliantAcceptHeaderStrategyImpl.class, header.getValue(), new MisaRiaMimeType[]{MisaRiaMimeType.APPLICATION_JSON});
                        } catch (HeaderParserException e) {
                            sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, e.getMessage(), socket);
                            this.readAllInputStreamData(request, sessionInputBuffer);
                            return null;
                        }
                        if (acceptMimeType == null) {
                            sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_406_NOT_ACCEPTABLE, "Cannot match supported type with Accept-Header. Supported types: " + MisaRiaMimeType.APPLICATION_JSON + ".", socket);
                            this.readAllInputStreamData(request, sessionInputBuffer);
                            return null;
                        }
                        // Accept can stand in for a missing Content-Type: a GET with only "Accept:
                        // application/json" ends up with JSON as its content type.
                        if (contentTypeMimeType == null) {
                            contentTypeMimeType = acceptMimeType;
                        }
                    }
                }
            }

            // Reached with null when neither header was present, which includes a request with no
            // headers at all.
            if (contentTypeMimeType == null) {
                sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, "Content-Type header required.", socket);
                this.readAllInputStreamData(request, sessionInputBuffer);
                return null;
            }

            //check content-type and last accept header
            if (acceptMimeType != null && !contentTypeMimeType.equals(acceptMimeType)) {
                sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, "Request and response content-types cannot differ. Probably you have sent wrong Accept header.", socket);
                this.readAllInputStreamData(request, sessionInputBuffer);
                return null;
            }

            //check supported HTTP method
            if (!method.equals("GET")) {
                sendErrorResponse(outputConverter, MisaRiaHttpResponseStatus.HTTP_405_METHOD_NOT_ALLOWED, "this entry point allows only GET requests.", socket);
                this.readAllInputStreamData(request, sessionInputBuffer);
                return null;
            }

            // Any query string is rejected, even the empty one left by a trailing '?'.
            if (uriParams != null) {
                sendErrorResponse(outputConverter, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, "this entry point does not support any request's parameters.", socket);
                this.readAllInputStreamData(request, sessionInputBuffer);
                return null;
            }

            if (debugLogMode == 1) {
                misaRiaLogger.debug("request: " + request.getRequestLine());
            }

            // Headers cannot be null here, because a request without headers has no content type
            // and already returned above.
            for (Header header : headers) {
                if (debugLogMode == 1) {
                    misaRiaLogger.log(8, LogMode.DEBUG, "Header : " + header.getName() + ":" + header.getValue());
                }
                String headerName = header.getName();
                // Check message's header. If user choose to
                //       enable "keepAliveOverNetProtocol" mode set flag.

                if (checkKeepAlive && headerName.equalsIgnoreCase("Connection")) {
                    String headerValue = header.getValue();
                    if (headerValue != null && headerValue.toLowerCase().contains(KEEP_ALIVE)) {
                        if (debugLogMode == 1) {
                            misaRiaLogger.log(82, LogMode.DEBUG, "set keepAliveOverNetProtocol to true on socket");
                        }
                        MisaRiaSocketWrapper misaRiaSocketWrapper = (MisaRiaSocketWrapper) socket;
                        misaRiaSocketWrapper.setKeepAliveOverNetProtocol(true);
                        misaRiaSocketWrapper.setKeepAliveOverNetProtocolTime(keepAliveOverNetProtocolTimeInMillis);
                    }
                }
            }
            // The parsed request is copied into an entity-enclosing request so prepareInput can
            // read the body length from the same request line and headers.
            BasicHttpEntityEnclosingRequest basicHttpEntityEnclosingRequest = new BasicHttpEntityEnclosingRequest(request.getRequestLine());
            basicHttpEntityEnclosingRequest.setHeaders(request.getAllHeaders());

            HttpEntity entity = this.prepareInput(basicHttpEntityEnclosingRequest, sessionInputBuffer);

            if (debugLogMode == 1) {
                misaRiaLogger.log(83, LogMode.DEBUG, "content-length: " + entity.getContentLength());
                timeStart = System.currentTimeMillis();
            }
            String bodyAsString;
            // Only a Content-Length body has a non-negative length and is read, decoded as UTF-8.
            // Chunked and identity bodies give an empty string here and are only consumed below.
            if(entity.getContentLength() >= 0){
                bodyAsString = new String(entity.getContent().readAllBytes(), "UTF-8");
            }else{
                bodyAsString = "";
            }
            if (debugLogMode == 1) {
                long timeStop = System.currentTimeMillis();
                long timeDiff = timeStop - timeStart;
                misaRiaLogger.log(84, LogMode.DEBUG, "parseHttpRequestFromSocket time: " + timeDiff);
            }
            //consume entity
            EntityUtils.consume(entity);

            // Header names keep their case, so lookups in these properties are case-sensitive, and
            // a repeated header keeps only its last value.
            Properties headersAsProperties = new Properties();
            if(headers != null){
                for(Header header : headers){
                    headersAsProperties.setProperty(header.getName(), header.getValue());
                }
            }

            // Returns the path without its query part and the fixed method "GET".
            return new ParsedHttpRequest("GET", uriWithoutParams, headersAsProperties, bodyAsString);
        } catch (MisaRiaHttpException e) {
            // Rethrown unwrapped so that doInternalEntry's HTTP catch, with its closed-connection
            // check and drain, handles it.
            throw e;
        } catch (Throwable th) {
            throw new MisaRiaParseRequestException("an unexpected error occurred during parse http request caused by:", th);
        }
    }

    /**
     * Holds the parsed request handed to the interpreter; toString leaves out the body.
     */
    private class ParsedHttpRequest{
        private String httpMethod;
        private String uri;
        private Properties headers;
        private String bodyAsString;

        ParsedHttpRequest(String httpMethod, String uri, Properties headers, String bodyAsString) {
            this.httpMethod = httpMethod;
            this.uri = uri;
            this.headers = headers;
            this.bodyAsString = bodyAsString;
        }

        @Override
        public String toString() {
            return "ParsedHttpRequest{" +
                    "httpMethod='" + httpMethod + '\'' +
                    ", uri='" + uri + '\'' +
                    ", headers=" + headers + '}';
        }
    }

    /**
     * Prefixes the deepest cause message with a fixed sentence, giving "unexpected error ...
     * caused by(highest cause):<message>".
     */
    private String getErrorMessage(Throwable th) {
        StringBuilder sb = new StringBuilder("unexpected error occurred during invoking this entry point");
        sb.append(" caused by(highest cause):");
        sb.append(MisaRiaUtil.getHighestMessageFromThrowable(th));
        return sb.toString();
    }

    /**
     * Wraps the socket's input stream in a BUFFER_SIZE session buffer with its own transport
     * metrics; any failure becomes MisaRiaHttpException.
     */
    private SessionInputBuffer getSessionInputBuffer(Socket socket) throws MisaRiaHttpException {
        try {
            HttpTransportMetricsImpl metrics = new HttpTransportMetricsImpl();
            SessionInputBufferImpl sessionInputBuffer = new SessionInputBufferImpl(metrics, BUFFER_SIZE);
            sessionInputBuffer.bind(socket.getInputStream());
            return sessionInputBuffer;
        } catch (Throwable th) {
            throw new MisaRiaHttpException("an error occurred during create SessionInputBuffer caused by:", th);
        }
    }

    /**
     * Parses the request line and headers under HttpCore's default message constraints. Every
     * failure, including a stream that ends before a request line arrives, becomes
     * MisaRiaHttpException, whose deepest message doInternalEntry checks for "Client closed
     * connection".
     */
    private HttpRequest getHttpRequest(SessionInputBuffer sessionInputBuffer) throws MisaRiaHttpException {
        try {
            HttpMessageParser<HttpRequest> requestParser = DefaultHttpRequestParserFactory.INSTANCE.create(sessionInputBuffer, MessageConstraints.DEFAULT);
            return requestParser.parse();
        } catch (Throwable th) {
            throw new MisaRiaHttpException("an error occurred during parse http request caused by:", th);
        }
    }

    /**
     * Builds a body entity whose stream type follows the length reported by the lax strategy:
     * chunked transfer, read-to-end identity, or a fixed Content-Length. Chunked and identity get
     * length -1, and "Content-Length: 12" gives a length of 12 with a stream limited to 12 bytes.
     */
    private HttpEntity prepareInput(HttpMessage message, SessionInputBuffer inputBuffer) throws MisaRiaHttpException {
        try {

            BasicHttpEntity entity = new BasicHttpEntity();

            ContentLengthStrategy contentLengthStrategy = LaxContentLengthStrategy.INSTANCE;

            long len = contentLengthStrategy.determineLength(message);

            InputStream inputStream = createInputStream(len, inputBuffer);
            if (len == ContentLengthStrategy.CHUNKED) {
                entity.setChunked(true);
                entity.setContentLength(-1);
                entity.setContent(inputStream);
            } else if (len == ContentLengthStrategy.IDENTITY) {
                entity.setChunked(false);
                entity.setContentLength(-1);
                entity.setContent(inputStream);
            } else {
                entity.setChunked(false);
                entity.setContentLength(len);
                entity.setContent(inputStream);
            }


            // The first Content-Type and Content-Encoding headers, when present, are copied onto
            // the entity.
            Header contentTypeHeader = message.getFirstHeader("Content-Type");
            if (contentTypeHeader != null) {
                entity.setContentType(contentTypeHeader);
            }
            Header contentEncodingHeader = message.getFirstHeader("Content-Encoding");
            if (contentEncodingHeader != null) {
                entity.setContentEncoding(contentEncodingHeader);
            }

            return entity;
        } catch (HttpException e) {
            throw new MisaRiaHttpException("an error occurred during prepare HttpEntity object caused by:", e);
        }
    }

    /**
     * Maps the length codes to HttpCore streams: CHUNKED decodes chunks, IDENTITY reads until end
     * of stream, and any other value reads exactly that many bytes.
     */
    private InputStream createInputStream(final long length, final SessionInputBuffer inputBuffer) {
        if (length == ContentLengthStrategy.CHUNKED) {
            return new ChunkedInputStream(inputBuffer);
        } else if (length == ContentLengthStrategy.IDENTITY) {
            return new IdentityInputStream(inputBuffer);
        } else {
            return new ContentLengthInputStream(inputBuffer, length);
        }
    }

    /**
     * Consumes the rest of the request body after an early rejection. Failures are only logged, so
     * the caller still returns null.
     */
    private void readAllInputStreamData(HttpRequest request, SessionInputBuffer sessionInputBuffer) {
        try {
            BasicHttpEntityEnclosingRequest basicHttpEntityEnclosingRequest = new BasicHttpEntityEnclosingRequest(request.getRequestLine());
            basicHttpEntityEnclosingRequest.setHeaders(request.getAllHeaders());

            HttpEntity entity = this.prepareInput(basicHttpEntityEnclosingRequest, sessionInputBuffer);
            EntityUtils.consume(entity);
        } catch (MisaRiaHttpException e) {
            misaRiaLogger.log(14, LogMode.ERROR, "an error occurred during read rest of http input stream data caused by:", e);
        } catch (IOException e) {
            misaRiaLogger.log(142, LogMode.ERROR, "an error occurred during read rest of io stream data caused by:", e);
        }
    }

    /**
     * With no converter, sends the status and message as plain text. Otherwise the status string
     * fills both the status and the code fields of an exception model, the result is marked as a
     * service error, serialized, converted, and each converted byte array is written to the socket
     * in order. A serialization failure is rethrown as IOException.
     */
    private void sendErrorResponse(MisaRiaOutputConverter converter, MisaRiaHttpResponseStatus responseStatus, String errorMessage, Socket remoteSocket) throws IOException {
        if (converter == null) {
            MisaRiaHttpUtil.sendHttpResponse(responseStatus, MisaRiaMimeType.TEXT_PLAIN, errorMessage, remoteSocket.getOutputStream());
        } else {
            MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
            misaRiaExceptionModel.setErrorHttpResponseStatus(responseStatus.toString());
            misaRiaExceptionModel.setErrorMessage(errorMessage);
            misaRiaExceptionModel.setErrorCode(responseStatus.toString());
            //fill output params
            MisaRiaOutputParameter misaRiaOutputParameter = new MisaRiaOutputParameter();
            misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
            misaRiaOutputParameter.setExecutedServiceError(true);
            try {
                byte[][] convertedOutputObjectByteArrays = converter.convertOutputObject(misaRiaSerializer.serialize(misaRiaOutputParameter));
                for (byte[] convertedOutputObjectByteArray : convertedOutputObjectByteArrays) {
                    converter.writeToOutputStream(convertedOutputObjectByteArray, remoteSocket);
                }
            } catch (MisaRiaSerializeException e) {
                throw new IOException("an unexpected error occurred during serialize object caused by:", e);
            }
        }
    }

    /**
     * Like the four-argument version, but also puts the throwable's stack trace into the model and
     * wraps any exception from serializing or writing as IOException.
     */
    private void sendErrorResponse(MisaRiaOutputConverter converter, MisaRiaHttpResponseStatus responseStatus, String errorMessage, Throwable th, Socket remoteSocket) throws IOException {
        if (converter == null) {
            MisaRiaHttpUtil.sendHttpResponse(responseStatus, MisaRiaMimeType.TEXT_PLAIN, errorMessage, remoteSocket.getOutputStream());
        } else {
            MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel();
            misaRiaExceptionModel.setErrorHttpResponseStatus(responseStatus.toString());
            misaRiaExceptionModel.setErrorMessage(errorMessage);
            misaRiaExceptionModel.setErrorCode(responseStatus.toString());
            misaRiaExceptionModel.setSourceStackTrace(MisaRiaUtil.getStringFromThrowable(th));
            //fill output params
            MisaRiaOutputParameter misaRiaOutputParameter = new MisaRiaOutputParameter();
            misaRiaOutputParameter.setMisaRiaExceptionModel(misaRiaExceptionModel);
            misaRiaOutputParameter.setExecutedServiceError(true);
            try {
                byte[][] convertedOutputObjectByteArrays = converter.convertOutputObject(misaRiaSerializer.serialize(misaRiaOutputParameter));
                for (byte[] convertedOutputObjectByteArray : convertedOutputObjectByteArrays) {
                    converter.writeToOutputStream(convertedOutputObjectByteArray, remoteSocket);
                }
            } catch (Exception e) {
                throw new IOException("an unexpected error occurred during sending converted object caused by:", e);
            }
        }
    }
}
