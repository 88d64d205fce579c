/*
 * Reads one HTTP request from a socket with Apache HttpCore's blocking parser, checks it, and
 * passes it to the inherited process manager, which answers on the same socket.
 * parseHttpRequestFromSocket either returns a ParsedHttpRequest or writes a response itself (a
 * CORS preflight reply or an error), drains the unread body and returns null. doInternalEntry
 * picks a communication-language converter from the body format and the API id, builds and
 * serializes the input parameter, and calls misaRiaProcessManager.doProcess with the input/output
 * converter for that format. If anything fails before that call, doInternalEntry sends an error
 * unless one was already sent, then closes the socket. The converter maps are filled once in the
 * constructor and are only read afterwards.
 */
package com.misaria.impl.entrypoint.main.multiprocess.webservice.http;

import com.misaria.impl.entrypoint.main.multiprocess.base.MisaRiaBaseAbstractMultiProcessEntryPoint;
import com.misaria.impl.entrypoint.main.multiprocess.webservice.http.exception.MisaRiaHttpException;
import com.misaria.impl.entrypoint.main.multiprocess.webservice.http.exception.MisaRiaParseRequestException;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.MisaRiaHttpCommunicationLanguageConverter;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.exception.MisaRiaHttpCommunicationLanguageConverterException;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.json.MisaRiaJsonRemoteMethodCallHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remotemethodcall.impl.xml.MisaRiaXmlRemoteMethodCallHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remoteobjectaction.impl.json.MisaRiaJsonRemoteObjectActionHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.remoteobjectaction.impl.xml.MisaRiaXmlRemoteObjectActionHttpCommunicationLanguageConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.type.MisaRiaHttpCommunicationLanguageConverterType;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.json.MisaRiaHttpJsonInputOutputConverterImpl;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.type.MisaRiaHttpInputOutputConverterType;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.xml.MisaRiaHttpXmlInputOutputConverterImpl;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaHttpRequestApiId;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaHttpResponseStatus;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaHttpUtil;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaMimeType;
import com.misaria.impl.entrypoint.main.util.http.parser.header.accept.AcceptHeaderParser;
import com.misaria.impl.entrypoint.main.util.http.parser.header.accept.strategy.impl.RFC2616CompliantAcceptHeaderStrategyImpl;
import com.misaria.impl.entrypoint.main.util.http.parser.header.content.type.ContentTypeHeaderParser;
import com.misaria.impl.entrypoint.main.util.http.parser.header.exception.HeaderParserException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.concurrent.executor.MisaRiaConcurrentTaskExecutor;
import com.misaria.impl.util.concurrent.task.exception.MisaRiaTaskCallableException;
import com.misaria.impl.util.concurrent.task.impl.MisaRiaBlockingMapTaskCallable;
import com.misaria.impl.util.net.MisaRiaNetUtil;
import com.misaria.impl.util.wrapper.socket.MisaRiaSocketWrapper;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;
import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.interfaces.entrypoint.converter.MisaRiaInputOutputConverter;
import com.misaria.interfaces.logger.enums.LogMode;
import com.misaria.interfaces.serialize.exception.MisaRiaSerializeException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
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
 * 
 * HTTP multi process entry point limited as a webservice facade for invoke remote method by WEB services.
 *
 */
public class MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl extends MisaRiaBaseAbstractMultiProcessEntryPoint {
	
	/**
	 * Buffer size in bytes for the SessionInputBufferImpl that reads the request line, the headers
	 * and the body.
	 */
	private static final int BUFFER_SIZE = 512;
	/**
	 * Passed to the socket wrapper as its keep-alive time when checkKeepAlive is on and a
	 * Connection header asks for keep-alive; 0 until the setter is called.
	 */
	private int keepAliveOverNetProtocolTimeInMillis	= 0;
	/**
	 * While false, Connection headers are ignored and this class never sets the keep-alive flag on
	 * the socket wrapper.
	 */
	private boolean checkKeepAlive	= false;
	/**
	 * Copied into the input parameter only when the communication-language converter left the
	 * sequence name null.
	 */
	private String defaultSequenceName	= null;
	/**
	 * Used when the request has no X-JLNS-API-Id header; stays null until setDefaultApiId is
	 * called.
	 */
	private MisaRiaHttpRequestApiId defaultApiId = null;
	/**
	 * Created in start and shut down in stop. Its only use is draining the socket, with a bounded
	 * wait, after a MisaRiaHttpException.
	 */
	private MisaRiaConcurrentTaskExecutor misaRiaConcurrentTaskExecutor;
	private static final int ERROR_THREAD_POOL_SIZE = 32;
	/**
	 * Read size for the drain loop in doInternalEntry. A read that returns fewer bytes than this
	 * ends the drain.
	 */
	private static final int ERROR_BUFFER_SIZE = 512;
	/**
	 * Checked with contains against the exception's class name to choose the shorter 100 ms drain
	 * wait.
	 */
	private static final String APACHE_CLASS_NAME_PREFIX = "org.apache.http";
	/**
	 * Compared with the lower-cased Connection header value, so "Keep-Alive" also matches.
	 */
	private static final String KEEP_ALIVE = "keep-alive";
	
	/**
	 * When true, OPTIONS requests get a preflight reply, and both input/output converters are
	 * built with this same flag.
	 */
	private boolean simpleCORSEnabled;

	/**
	 * Keyed by body format plus API style. The constructor puts all four entries, and
	 * getMisaRiaCommunicationLanguageConverter chooses among them.
	 */
	private EnumMap<MisaRiaHttpCommunicationLanguageConverterType, MisaRiaHttpCommunicationLanguageConverter> communicationLanguageConverters = new EnumMap <MisaRiaHttpCommunicationLanguageConverterType, MisaRiaHttpCommunicationLanguageConverter>(MisaRiaHttpCommunicationLanguageConverterType.class);
	/**
	 * One converter per body format. It is handed to the process manager for the normal reply, and
	 * sendErrorResponse uses it for formatted errors.
	 */
	private EnumMap<MisaRiaHttpInputOutputConverterType, MisaRiaInputOutputConverter> inputOutputConverters = new EnumMap <MisaRiaHttpInputOutputConverterType, MisaRiaInputOutputConverter>(MisaRiaHttpInputOutputConverterType.class);
	
	/**
	 * Accepted body types. For Accept matching, this list is copied after the request's own
	 * Content-Type into the candidate array.
	 */
	private List<MisaRiaMimeType> supportedMimeTypes = Arrays.asList(new MisaRiaMimeType [] {MisaRiaMimeType.APPLICATION_JSON, MisaRiaMimeType.APPLICATION_XML, MisaRiaMimeType.TEXT_XML});
	
	/**
	 * create object with periodic debug logging and simple CORS enabled.
	 */
	public MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl(){
		// Both periodic debug logging and simple CORS are switched on.
		this (true, true);
	}
	
	/**
	 * create webservice facade http entry point implementation
	 * @param logPeriodicOnDebug
	 * @param simpleCORSEnabled 
	 */
	public MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl (boolean logPeriodicOnDebug, boolean simpleCORSEnabled){
		// The base class receives only the logging flag; the CORS flag is kept here and passed to
		// the input/output converters below.
		super(logPeriodicOnDebug);
		this.simpleCORSEnabled = simpleCORSEnabled;
		communicationLanguageConverters.put(MisaRiaHttpCommunicationLanguageConverterType.XML_REMOTE_METHOD_CALL, new MisaRiaXmlRemoteMethodCallHttpCommunicationLanguageConverterImpl());
		communicationLanguageConverters.put(MisaRiaHttpCommunicationLanguageConverterType.XML_REMOTE_OBJECT_ACTION, new MisaRiaXmlRemoteObjectActionHttpCommunicationLanguageConverterImpl());
		communicationLanguageConverters.put(MisaRiaHttpCommunicationLanguageConverterType.JSON_REMOTE_METHOD_CALL, new MisaRiaJsonRemoteMethodCallHttpCommunicationLanguageConverterImpl());
		communicationLanguageConverters.put(MisaRiaHttpCommunicationLanguageConverterType.JSON_REMOTE_OBJECT_ACTION, new MisaRiaJsonRemoteObjectActionHttpCommunicationLanguageConverterImpl());
		inputOutputConverters.put(MisaRiaHttpInputOutputConverterType.XML, new MisaRiaHttpXmlInputOutputConverterImpl(simpleCORSEnabled));
		inputOutputConverters.put(MisaRiaHttpInputOutputConverterType.JSON, new MisaRiaHttpJsonInputOutputConverterImpl(simpleCORSEnabled));
	}
	
	/**
	 * set time of keep alive over net protocol in millis
	 * @param keepAliveOverNetProtocolTimeInMillis
	 */
	public void setKeepAliveOverNetProtocolTimeInMillis( int keepAliveOverNetProtocolTimeInMillis) {
		this.keepAliveOverNetProtocolTimeInMillis = keepAliveOverNetProtocolTimeInMillis;
	}
	
	/**
	 * Enable or disable check keep-alive flag over net  protocol.
	 * Available values : true/false.
	 * @param checkKeepAlive
	 */
	public void setCheckKeepAlive (boolean checkKeepAlive){
		this.checkKeepAlive = checkKeepAlive;
	}
	
	/**
	 * set name of default sequence which will be used
	 * when request will not contains sequence name.
	 * @param defaultSequenceName
	 */
	public void setDefaultSequenceName (String defaultSequenceName){
		this.defaultSequenceName = defaultSequenceName;
	}
	
	/**
	 * set default api id.
	 * @param defaultApiId 
	 */
	public void setDefaultApiId (MisaRiaHttpRequestApiId defaultApiId){
		this.defaultApiId = defaultApiId;
	}
	
	/**
	 * The base start runs first, then the drain executor is created. Requests that reach the drain
	 * path in doInternalEntry need start to have run.
	 */
	public void start (){
		super.start();
		misaRiaConcurrentTaskExecutor = new MisaRiaConcurrentTaskExecutor (MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl.ERROR_THREAD_POOL_SIZE);
	}

	public void stop() {
		super.stop();
		// The null check lets stop be called without a prior start.
		if (misaRiaConcurrentTaskExecutor != null){
			misaRiaConcurrentTaskExecutor.shutdownThreadPool();
		}
	}
	
	/**
	 * Returns coverter which converts message.
	 * @param converterType  type of converter 
	 * @param apiId  JLNS-API-Id header value 
	 * @return
	 */
	private MisaRiaHttpCommunicationLanguageConverter getMisaRiaCommunicationLanguageConverter (MisaRiaHttpInputOutputConverterType converterType, MisaRiaHttpRequestApiId apiId){
		if(converterType.equals(MisaRiaHttpInputOutputConverterType.XML)){
			if(apiId.equals(MisaRiaHttpRequestApiId.RMC)){
				return communicationLanguageConverters.get(MisaRiaHttpCommunicationLanguageConverterType.XML_REMOTE_METHOD_CALL);
			} else if(apiId.equals(MisaRiaHttpRequestApiId.ROA)){
				return communicationLanguageConverters.get(MisaRiaHttpCommunicationLanguageConverterType.XML_REMOTE_OBJECT_ACTION);
			}
		} else if (converterType.equals(MisaRiaHttpInputOutputConverterType.JSON)){
			if(apiId.equals(MisaRiaHttpRequestApiId.RMC)){
				return communicationLanguageConverters.get(MisaRiaHttpCommunicationLanguageConverterType.JSON_REMOTE_METHOD_CALL);
			} else if(apiId.equals(MisaRiaHttpRequestApiId.ROA)){
				return communicationLanguageConverters.get(MisaRiaHttpCommunicationLanguageConverterType.JSON_REMOTE_OBJECT_ACTION);
			}
		}
		return null;
	}
	
	/**
	 * Returns reader/writer input/output converter
	 * @param converterType 
	 * @return
	 */
	private MisaRiaInputOutputConverter getMisaRiaInputOutputConverter (MisaRiaHttpInputOutputConverterType converterType){
		return inputOutputConverters.get(converterType);
	}
	
	/**
	 * The checks run in this order: preflight, Content-Type, Accept, agreement between the two,
	 * method, query string, then Connection and the API id. Whenever this returns null, it has
	 * already written a response and drained the body, so the caller must not answer again.
	 * Failures are rethrown as MisaRiaParseRequestException.
	 */
	private ParsedHttpRequest parseHttpRequestFromSocket (Socket socket) throws MisaRiaHttpException, MisaRiaParseRequestException {
		
		// Headers in HTTP Request.
		Header[] headers = null;
		
		// routing/identification elements
		MisaRiaHttpRequestApiId apiId = null;
		
		MisaRiaMimeType contentTypeMimeType = null;
		MisaRiaMimeType acceptMimeType = null;
		
		// Stays null until the content types are settled. Until then, errors go out as plain text.
		MisaRiaHttpInputOutputConverterType converterType = null;
		
		// Set only when debug logging is on. It times reading the body into a string.
		long timeStart = 0;
		
		try {
			SessionInputBuffer sessionInputBuffer = getSessionInputBuffer (socket);
			// Blocks until the request line and headers are parsed. The body is still unread in
			// the session buffer.
			HttpRequest request = getHttpRequest (sessionInputBuffer);
			String uri = request.getRequestLine().getUri();
			// The URI is split at the first '?': "/svc?a=1" gives "/svc" and "a=1". "/svc?" gives
			// an empty, non-null uriParams, so that request is still rejected below.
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
			
			// headers stays null when the request has no headers, which is why the header loops
			// below check for null.
			if (request.getAllHeaders() != null && request.getAllHeaders().length > 0) {
				headers = request.getAllHeaders();
			}
			
			// The preflight is answered before any content-type check. Draining the body
			// afterwards leaves the stream just past this request.
			if (simpleCORSEnabled && method.equals("OPTIONS")) {
				sendOptionsResponse(headers, socket);
				readAllInputStreamData(request, sessionInputBuffer);
				return null;
			}
			
			if (headers != null) {	
				for (Header header : headers) {
					// Every Content-Type header is checked. Any unsupported one causes a 415, and
					// with several headers the last one sets contentTypeMimeType.
					if (header.getName().equalsIgnoreCase("Content-Type")) {
						try {
							contentTypeMimeType = ContentTypeHeaderParser.parse(header.getValue());
						} catch (HeaderParserException e) {
							// converterType is still null here, so this 400 goes out as plain
							// text.
							sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, e.getMessage(), socket);
							readAllInputStreamData(request, sessionInputBuffer);
							return null;
						}
					
						if (!supportedMimeTypes.contains(contentTypeMimeType)) {
							sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_415_UNSUPPORTED_MEDIA_TYPE, "Wrong Content-Type header:" + header.getValue() +
									", supported types: " + MisaRiaUtil.getListToStringWithWithSeparator(supportedMimeTypes, ", ") + ".", socket);
							readAllInputStreamData(request, sessionInputBuffer);
							return null;
						}
					}
				}
			}
			
			// Accept is handled after Content-Type, so the request's own body type can be placed
			// first among the candidates.
			if (headers != null) {
				for (Header header : headers) {
					if (header.getName().equalsIgnoreCase("Accept")) {
						try {
							MisaRiaMimeType[] supportedTypes;
							if (contentTypeMimeType != null) {
								// Example: with Content-Type application/xml, the candidates are
								// APPLICATION_XML, then APPLICATION_JSON, APPLICATION_XML and
								// TEXT_XML.
								supportedTypes = new MisaRiaMimeType[supportedMimeTypes.size() + 1];
								supportedTypes[0] = contentTypeMimeType;
								for (int i = 0; i < supportedMimeTypes.size(); i++) {
									supportedTypes[i + 1] = supportedMimeTypes.get(i);	
								}
							} else {
								supportedTypes = supportedMimeTypes.toArray(new MisaRiaMimeType [supportedMimeTypes.size()]);
							}
						
							acceptMimeType = AcceptHeaderParser.bestMimeType(RFC2616CompliantAcceptHeaderStrategyImpl.class, header.getValue(), supportedTypes);
						} catch (HeaderParserException e) {
							sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, e.getMessage(), socket);
							readAllInputStreamData(request, sessionInputBuffer);
							return null;
						}
						
						// A null result means the Accept header matched none of the candidates.
						if (acceptMimeType == null) {
							sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_406_NOT_ACCEPTABLE, "Cannot match supported type with Accept-Header." +
									" Supported types: " + MisaRiaUtil.getListToStringWithWithSeparator(supportedMimeTypes, ", ") + ".", socket);
							readAllInputStreamData(request, sessionInputBuffer);
							return null;
						}
						
						// With no Content-Type header, the negotiated Accept type also decides the
						// body format; for example, Accept application/json alone makes the body
						// parse as JSON.
						if(contentTypeMimeType == null) {
							contentTypeMimeType = acceptMimeType;
						}
					}
				}	
			}
			
			// Reached when neither Content-Type nor Accept produced a type.
			if(contentTypeMimeType == null) {
				sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, "Content-Type header required.", socket);
				readAllInputStreamData(request, sessionInputBuffer);
				return null;
			}
			
			// When both headers are present they must resolve to the same type. For example,
			// Content-Type application/xml with an Accept that resolves to text/xml gets a 400,
			// even though both are XML.
			if(acceptMimeType != null && !contentTypeMimeType.equals(acceptMimeType)) {
				sendErrorResponse(null, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST,"Request and response content-types" +
						" cannot differ. Probably you have sent wrong Accept header.", socket);
					readAllInputStreamData(request, sessionInputBuffer);
					return null;
			}
			
			// text/xml and application/xml share the XML converter. From here on, errors are sent
			// in the request's format instead of plain text.
			if(contentTypeMimeType.equals(MisaRiaMimeType.APPLICATION_JSON)) {
				converterType = MisaRiaHttpInputOutputConverterType.JSON;
			} else if (contentTypeMimeType.equals(MisaRiaMimeType.APPLICATION_XML) || contentTypeMimeType.equals(MisaRiaMimeType.TEXT_XML)){
				converterType = MisaRiaHttpInputOutputConverterType.XML;
			} 
			
			// The method is checked only after negotiation, so the 405 body is already in the
			// client's format.
			if (!method.equals("POST")) {
				sendErrorResponse(converterType, MisaRiaHttpResponseStatus.HTTP_405_METHOD_NOT_ALLOWED, MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl.class.getSimpleName() + " allows anly POST requests.", socket);
				readAllInputStreamData(request, sessionInputBuffer);
				return null;
			}
			
			// check the request parameters
			if (uriParams != null) {
				// Any '?' in the URI is rejected, even when nothing follows it.
				sendErrorResponse(converterType, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl.class.getSimpleName() + " does not support any request's parameters.", socket);
				readAllInputStreamData(request, sessionInputBuffer);
				return null;
			}
			if (debugLogMode == 1) {
				misaRiaLogger.debug("request: " + request.getRequestLine());
			}
			// Connection and X-JLNS-API-Id are handled in one pass. If several valid X-JLNS-API-Id
			// headers arrive, the last one wins.
			for (Header header : headers) {
				if (debugLogMode == 1) {
					misaRiaLogger.debug("Header : " + header.getName() + ":" + header.getValue());
				}
				String headerName = header.getName();
				if (checkKeepAlive && headerName.equalsIgnoreCase("Connection")) {
					String headerValue = header.getValue();
					if (headerValue != null && headerValue.toLowerCase().contains(KEEP_ALIVE)) {
						if (debugLogMode == 1) {
							misaRiaLogger.log (2, LogMode.DEBUG, "set keepAliveOverNetProtocol to true on socket");
						}
						// This cast requires the caller to pass a MisaRiaSocketWrapper whenever
						// checkKeepAlive is on and a keep-alive Connection header arrives.
						MisaRiaSocketWrapper misaRiaSocketWrapper = (MisaRiaSocketWrapper) socket;
						misaRiaSocketWrapper.setKeepAliveOverNetProtocol(true);
						misaRiaSocketWrapper.setKeepAliveOverNetProtocolTime(keepAliveOverNetProtocolTimeInMillis);
					}
				} else if(headerName.equalsIgnoreCase("X-JLNS-API-Id")){
					try{
						// valueOf needs the exact constant name, so "RMC" is accepted, while "rmc"
						// throws IllegalArgumentException and gets a 400.
						apiId = MisaRiaHttpRequestApiId.valueOf(header.getValue());
					}catch (IllegalArgumentException | NullPointerException e){
						sendErrorResponse(converterType, MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST, "Wrong X-JLNS-API-Id header:" + header.getValue() + ", valid values:" +
								MisaRiaHttpRequestApiId.validValues(), socket);
						readAllInputStreamData(request, sessionInputBuffer);
						return null;
					}
				}
			}
			
			//set default api id
			if (apiId == null ){
				if (debugLogMode == 1) {
					misaRiaLogger.log (2, LogMode.DEBUG, "no X-JLNS-API-Id header provided, using default value from config: " + defaultApiId);
				}
				// If setDefaultApiId was never called, apiId is still null after this.
				apiId = defaultApiId;
			} 
			
			
			// The parser returns a request without a body. Copying the request line and headers
			// into an entity-enclosing request lets prepareInput read the length headers.
			BasicHttpEntityEnclosingRequest basicHttpEntityEnclosingRequest = new BasicHttpEntityEnclosingRequest (request.getRequestLine());
			basicHttpEntityEnclosingRequest.setHeaders(request.getAllHeaders());
			HttpEntity entity = prepareInput(basicHttpEntityEnclosingRequest, sessionInputBuffer);
			
			if (debugLogMode == 1) {
				misaRiaLogger.log(22, LogMode.DEBUG, "content-length: " + entity.getContentLength());
				timeStart = System.currentTimeMillis();
			}
			// The whole body is read into memory and decoded as UTF-8, whatever charset the
			// Content-Type names.
			String bodyAsString = new String (EntityUtils.toByteArray(entity), "UTF-8");
			if (debugLogMode == 1) {
				long timeStop = System.currentTimeMillis();
				long timeDiff = timeStop - timeStart;
				misaRiaLogger.log(23, LogMode.DEBUG, "parseHttpRequestFromSocket time: " + timeDiff);
			}
			// Releases the entity's stream after toByteArray has read it.
			EntityUtils.consume(entity);
			
			return new ParsedHttpRequest (uriWithoutParams, request.getAllHeaders(), bodyAsString, converterType, apiId);
			
		} catch (MisaRiaHttpException e) {
			// Parsing failures wrapped in MisaRiaHttpException and all other throwables both leave
			// here as MisaRiaParseRequestException, each keeping its cause.
			throw new MisaRiaParseRequestException("an error occurred during parse http request caused by:", e);
		} catch (Throwable th) {
			throw new MisaRiaParseRequestException("an unexpected error occurred during parse http request caused by:", th);
		} 
	}
	
	/**
	 * Handles one request on the given socket. The three flags decide what the finally block does:
	 * reply and close, only close, or leave the socket to the process manager.
	 */
	public void doInternalEntry(Socket socket) {
		// Set only after doProcess returns normally. From then on, the process manager owns the
		// reply and the socket.
		boolean wasProcessManagerInvoked = false;
		boolean wasError = false;
		// True when the parser returned null, meaning it has already responded.
		boolean wasErrorSendDuringParsing = false;
		
		MisaRiaInputParameter misaRiaInputParameter = null;
		byte[] serializedInputParameter = null;
		ParsedHttpRequest parsedHttpRequest = null;
		MisaRiaHttpInputOutputConverterType converterType = null;
		
		Throwable functionThrowable = null;
		MisaRiaHttpResponseStatus errorResponseStatus = null;
		
		try {
			parsedHttpRequest = parseHttpRequestFromSocket(socket);
			
			//maybe error has been sent during parsing.
			if(parsedHttpRequest == null) {
				wasError = true;
				wasErrorSendDuringParsing = true;
				return;
			}
			
			if (debugLogMode == 1) {
				misaRiaLogger.log(1, LogMode.DEBUG, "request body: " + parsedHttpRequest.bodyAsString);
			}
			
			converterType = parsedHttpRequest.converterType;
			
			// The converter turns URI, headers and body into the input parameter. Content it
			// rejects raises MisaRiaHttpCommunicationLanguageConverterException, which maps to a
			// 400 below.
			misaRiaInputParameter = getMisaRiaCommunicationLanguageConverter(converterType, parsedHttpRequest.apiId).createMisaRiaInputParameterFromHttpRequest(
					parsedHttpRequest.uri, parsedHttpRequest.headers,parsedHttpRequest.bodyAsString);
			
			// The default applies only to a null name, so an empty sequence name is kept as is.
			if (misaRiaInputParameter.getSequenceName() == null) {
				misaRiaInputParameter.setSequenceName (defaultSequenceName);
			}
			
			monitoringStart(misaRiaInputParameter);
			
			MisaRiaServiceContext misaRiaServiceContext = new MisaRiaServiceContext();
			misaRiaServiceContext.setMisaRiaInputParameter(misaRiaInputParameter);
			// The service context is stored through MisaRiaUtil before serialization and before
			// the process manager is called.
			MisaRiaUtil.setMisaRiaServiceContext(misaRiaServiceContext);
			
			String sessionId = misaRiaInputParameter.getSessionId();
			
			// A serializer failure comes back as an IOException and falls into the generic 500
			// branch.
			serializedInputParameter = serializeToByteArray(misaRiaInputParameter);
			
			// The process manager gets the socket and the converter for the request's format, so
			// its reply uses the same format as the request.
			misaRiaProcessManager.doProcess(misaRiaInputParameter.getApplicationName(), sessionId, socket, serializedInputParameter, getMisaRiaInputOutputConverter(converterType));
			wasProcessManagerInvoked = true;
		} catch (MisaRiaHttpException e) {
			functionThrowable = e;
			errorResponseStatus = MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR;
			
			misaRiaLogger.log(12, LogMode.ERROR, "an error occurred during parsing request caused by:", e);
			wasError = true;
			
			// when protocol throw exception we can be in wrong place and not read all data from stream
			// read all data from stream without parsing send concurrent and wait by blocking
			// maximum 100ms for apache http exceptions, otherwise 500ms
			
			int waitTimeout;
			// Example: an exception whose class name contains org.apache.http waits at most 100 ms
			// for the drain; any other waits 500 ms.
			if(e.getClass().getName().contains(MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl.APACHE_CLASS_NAME_PREFIX)) {
				waitTimeout = 100;
			} else {
				waitTimeout = 500;
			}
			
			// This task reads the socket in ERROR_BUFFER_SIZE chunks until end of stream or a
			// short read, so leftover request bytes are consumed before the error reply and close.
			MisaRiaBlockingMapTaskCallable misaRiaBlockingMapTaskCallableOutputMessage = new MisaRiaBlockingMapTaskCallable (
					"full_input_stream", waitTimeout, new Object [] {socket}, 
							MisaRiaSystemContainer.getInstance().getMisaRiaLogger()) {
				
						public Object task(Object[] args) throws Throwable {
							Socket _socket = (Socket) args[0];
							InputStream is = _socket.getInputStream();
							byte [] buff = new byte [ERROR_BUFFER_SIZE];
							int i = 0;
							while((i = is.read(buff, 0, ERROR_BUFFER_SIZE))!= -1){
								// Example: reads of 512, 512 and 200 bytes stop after the third. A
								// body of exactly 1024 bytes leaves the next read blocked, and the
								// bounded wait below limits how long the caller waits.
								if(i < ERROR_BUFFER_SIZE){
									break;
								}
							}
				return null;
			}
			};
			
			try {
				misaRiaConcurrentTaskExecutor.execute(misaRiaBlockingMapTaskCallableOutputMessage);
				// Blocks this thread for up to waitTimeout waiting for the task. A
				// MisaRiaTaskCallableException is only logged, and processing continues to the
				// finally block.
				misaRiaBlockingMapTaskCallableOutputMessage.getResultObject("full_input_stream");	
			} catch (MisaRiaTaskCallableException _e) {
				misaRiaLogger.log(13, LogMode.ERROR, "an error occurred during wait for reading all input stream data caused by:", _e);
			}
		} catch (MisaRiaHttpCommunicationLanguageConverterException th) {
			functionThrowable = th;
			errorResponseStatus = MisaRiaHttpResponseStatus.HTTP_400_BAD_REQUEST;
			wasError = true;
		} catch (Throwable th) {
			functionThrowable = th;
			errorResponseStatus = MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR;
			
			misaRiaLogger.log(21, LogMode.ERROR, "an unexpected error occurred during creating input parameter caused by:", th);
			wasError = true;
		} finally {
		// exception sended with connection close from process manager 
		// or socket must be closed under error.
			if(wasError && !wasProcessManagerInvoked) {
				try {
					
					// When the parser already sent its own error, the socket is only closed.
					if(!wasErrorSendDuringParsing) {
						sendErrorResponse(converterType, errorResponseStatus, getErrorMessage(functionThrowable, wasProcessManagerInvoked),socket);
					}
				}
				catch (Throwable th) {
					misaRiaLogger.error("an error occurred during creating and sending error message caused by:", th);
				}
				finally {
					// Closing happens in finally, so the socket is released even if sending the
					// error fails.
					MisaRiaNetUtil.closeResourceOnSocketAndSocket(socket, true);
				}
			}
		}
	}
	
	/**
	 * generate error text message
	 * @param th
	 * @param wasProcessManagerInvoked
	 * @return error message
	 */
	private String getErrorMessage (Throwable th, boolean wasProcessManagerInvoked) {
		if (!wasProcessManagerInvoked) {
			if (!isSilentErrorMessageMode) {
				StringBuilder sb = new StringBuilder ("unexpected error occurred during invoke MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl");
				if (!isSilentStackTraceMode) {
					sb.append(" caused by:");
					sb.append(MisaRiaUtil.getStringFromThrowable(th));
				} else {
					sb.append(" stack trace view is off");
				}
				return sb.toString();
			} else {
				return "unexpected error occurred during execute request, server is in silent error mode, see logs for details";
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Wraps a MisaRiaSerializeException in an IOException, keeping the cause.
	 */
	private byte[] serializeToByteArray (MisaRiaInputParameter misaRiaInputParameter) throws IOException{
		try {
			return misaRiaSerializer.serialize(misaRiaInputParameter); //serialize  of object
		} catch (MisaRiaSerializeException e) {
			throw new IOException ("an unexpected error occurred during serialize object caused by:", e);
		}
	}
	
	/**
	 * The buffer reads ahead up to BUFFER_SIZE bytes from the socket. Headers and body must
	 * therefore both be read through this same buffer, not directly from the socket.
	 */
	private SessionInputBuffer getSessionInputBuffer (Socket socket) throws MisaRiaHttpException {
		try {
			HttpTransportMetricsImpl metrics = new HttpTransportMetricsImpl();
			SessionInputBufferImpl sessionInputBuffer = new SessionInputBufferImpl(metrics, MisaRiaWebserviceFacadeHttpMultiProcessEntryPointImpl.BUFFER_SIZE);
			sessionInputBuffer.bind(socket.getInputStream());
			return sessionInputBuffer;
		} catch (Throwable th){
			throw new MisaRiaHttpException ("an error occurred during create SessionInputBuffer caused by:", th);
		}
	}
	
	/**
	 * Reads only the request line and headers, with MessageConstraints.DEFAULT. Any failure is
	 * wrapped in MisaRiaHttpException.
	 */
	private HttpRequest getHttpRequest(SessionInputBuffer sessionInputBuffer) throws MisaRiaHttpException {
		try {
			HttpMessageParser<HttpRequest> requestParser = DefaultHttpRequestParserFactory.INSTANCE
					.create(sessionInputBuffer, MessageConstraints.DEFAULT);
			return requestParser.parse();
		} catch (Throwable th) {
			throw new MisaRiaHttpException ("an error occurred during parse http request caused by:", th);
		}
	}
	
	/**
	 * LaxContentLengthStrategy returns CHUNKED for chunked transfer encoding, IDENTITY when there
	 * is no usable length, or the numeric Content-Length. An HttpException from it is wrapped in
	 * MisaRiaHttpException.
	 */
	private HttpEntity prepareInput (HttpMessage message, SessionInputBuffer inputBuffer) throws MisaRiaHttpException {
		try {
			BasicHttpEntity entity = new BasicHttpEntity();
			ContentLengthStrategy contentLengthStrategy = LaxContentLengthStrategy.INSTANCE;
			long len = contentLengthStrategy.determineLength(message);
			InputStream inputStream = createInputStream(len, inputBuffer);
			// Chunked and identity bodies both report a content length of -1, meaning unknown.
			if (len == ContentLengthStrategy.CHUNKED) {
				entity.setChunked(true);
				entity.setContentLength(-1);
				entity.setContent(inputStream);
			}  else if (len == ContentLengthStrategy.IDENTITY) {
				entity.setChunked(false);
				entity.setContentLength(-1);
				entity.setContent(inputStream);
			} else {
				entity.setChunked(false);
				entity.setContentLength(len);
				entity.setContent(inputStream);
			}
			
			Header contentTypeHeader;
			if ((contentTypeHeader = message.getFirstHeader("Content-Type")) != null) {
				entity.setContentType(contentTypeHeader);
			}
			Header contentEncodingHeader;
			if ((contentEncodingHeader = message.getFirstHeader("Content-Encoding")) != null) {
				entity.setContentEncoding(contentEncodingHeader);
			}
			
			return entity;
		} catch (HttpException e) {
			throw new MisaRiaHttpException ("an error occurred during prepare HttpEntity object caused by:", e);
		}
	}
	
	/**
	 * Example: Content-Length 42 gives a ContentLengthInputStream that stops after 42 bytes and
	 * leaves any later bytes in the buffer. IDENTITY reads until end of stream.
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
		
	/*
	 * Reads and discards the rest of the request body.
	 * Errors are only logged, never thrown.
	 */
	private void readAllInputStreamData (HttpRequest request, SessionInputBuffer sessionInputBuffer) {
		try {
			BasicHttpEntityEnclosingRequest basicHttpEntityEnclosingRequest = new BasicHttpEntityEnclosingRequest (request.getRequestLine());
			basicHttpEntityEnclosingRequest.setHeaders(request.getAllHeaders());
			HttpEntity entity = prepareInput(basicHttpEntityEnclosingRequest, sessionInputBuffer);
			EntityUtils.consume(entity);
		} catch (MisaRiaHttpException e) {
			misaRiaLogger.log(3, LogMode.ERROR, "an error occurred during read rest of http input stream data caused by:", e);
		} catch (IOException e) {
			misaRiaLogger.log (32, LogMode.ERROR, "an error occurred during read rest of io stream data caused by:", e);
		}
	}
	
	/**
	 * Internal exception convertion to http error response.
	 * @param converterType type of converter
	 * @param responseStatus http response status
	 * @param errorMessage error message
	 * @param remoteSocket 
	 * @throws IOException
	 */
	private void sendErrorResponse (MisaRiaHttpInputOutputConverterType converterType,		MisaRiaHttpResponseStatus responseStatus, String errorMessage, Socket remoteSocket) throws IOException {
		if (converterType == null) {
			MisaRiaHttpUtil.sendHttpResponse(responseStatus, MisaRiaMimeType.TEXT_PLAIN, errorMessage, remoteSocket.getOutputStream());
		} else {
			MisaRiaExceptionModel misaRiaExceptionModel = new MisaRiaExceptionModel ();
			misaRiaExceptionModel.setErrorHttpResponseStatus(responseStatus.toString());
			misaRiaExceptionModel.setErrorMessage(errorMessage);
			MisaRiaOutputParameter misaRiaOutputParameter = new MisaRiaOutputParameter();
			misaRiaOutputParameter.setMisaRiaExceptionModel (misaRiaExceptionModel);
			misaRiaOutputParameter.setExecutedServiceError(true);
			try {
				MisaRiaInputOutputConverter converter = getMisaRiaInputOutputConverter(converterType);
				// convertOutputObject can return several byte arrays, and each is written to the
				// socket in the order returned.
				byte [][] convertedOutputObjectByteArrays = converter.convertOutputObject(misaRiaSerializer.serialize(misaRiaOutputParameter));
				for(byte [] convertedOutputObjectByteArray : convertedOutputObjectByteArrays){
					converter.writeToOutputStream(convertedOutputObjectByteArray, remoteSocket);
				}
			} catch (MisaRiaSerializeException e) {
				throw new IOException ("an unexpected error occurred during serialize object caused by:", e);
			}
		}
	}
	
	/**
	 * The preflight reply allows any origin and only POST, and echoes the requested headers. This
	 * name comparison is case-sensitive, unlike the other header checks, and the last matching
	 * header wins.
	 */
	private void sendOptionsResponse(Header [] requestHeaders, Socket remoteSocket) throws IOException {
		Properties responseHeaders = new Properties();
		responseHeaders.setProperty("Access-Control-Allow-Origin", "*");
		responseHeaders.setProperty("Access-Control-Allow-Methods", "POST");
		for(Header header : requestHeaders) {
			if(header.getName().equals("Access-Control-Request-Headers")) {
				responseHeaders.setProperty("Access-Control-Allow-Headers", header.getValue());
			}
		}
		MisaRiaHttpUtil.sendHttpResponse (MisaRiaHttpResponseStatus.HTTP_200_OK, MisaRiaMimeType.TEXT_PLAIN, responseHeaders, remoteSocket.getOutputStream());
	}
	
	/**
	 * Carries the parse result to doInternalEntry, which reads the fields directly. uri excludes
	 * the query string, and headers is the full array from the parsed request.
	 */
	private class ParsedHttpRequest {
		
		String uri;
		Header[] headers;
		String bodyAsString;
		MisaRiaHttpInputOutputConverterType converterType;
		MisaRiaHttpRequestApiId apiId;
		
		public ParsedHttpRequest (String uri, Header[] headers, String bodyAsString, MisaRiaHttpInputOutputConverterType converterType, MisaRiaHttpRequestApiId apiId) {
			this.uri = uri;
			this.headers = headers;
			this.bodyAsString = bodyAsString;
			this.converterType = converterType;
			this.apiId = apiId;
		}
	}
}
