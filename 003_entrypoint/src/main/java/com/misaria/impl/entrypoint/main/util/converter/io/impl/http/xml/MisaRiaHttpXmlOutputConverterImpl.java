/*
 * Turns a service's output parameter into an HTTP/1.0 response with an XML content type, returned
 * as an ordered array of byte chunks rather than one buffer. The public entry point routes to
 * either the success builder or the error builder. Each builder first collects the body chunks and
 * sums their lengths for Content-Length, then lays out the header chunks, a blank-line chunk and
 * the body chunks in one array sized in advance. Error text is escaped for XML before it is
 * converted with getBytes, and any failure falls back to a plain-text 500 response.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.http.xml;

import com.misaria.impl.entrypoint.main.util.converter.io.exception.MisaRiaInputOutputConverterException;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.base.MisaRiaBaseHttpOutputConverter;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.xml.constatnt.MisaRiaOutHttpXmlByteConstant;
import com.misaria.impl.entrypoint.main.util.xml.MisaRiaXmlUtil;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.http.MisaRiaHttpResponseStatus;
import com.misaria.impl.util.http.MisaRiaHttpUtil;
import com.misaria.impl.util.http.MisaRiaMimeType;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

import java.io.IOException;
import java.util.Map;

public class MisaRiaHttpXmlOutputConverterImpl extends MisaRiaBaseHttpOutputConverter {

	/**
	 * Per-instance holder of the fixed fragments; the returned chunk arrays point at these same
	 * arrays rather than at copies.
	 */
	private MisaRiaOutHttpXmlByteConstant misaRiaOutXMLByteConstant = new MisaRiaOutHttpXmlByteConstant();
	
	/**
	 * The flag is kept by the base class and read through isSimpleCORSEnabled, which both builders
	 * use to decide whether to add the allow-origin header chunk.
	 */
	public MisaRiaHttpXmlOutputConverterImpl(boolean simpleCORSEnabled) {
		super(simpleCORSEnabled);
	}

	/**
	 * An error that is flagged without a model still gets the full error layout, built from a
	 * freshly constructed MisaRiaExceptionModel.
	 */
	@Override
	public byte[][] createProperTextMessageFromMisaRiaOutputParameter(
			MisaRiaOutputParameter misaRiaOutputParameter) throws MisaRiaInputOutputConverterException {
		
		try{
			if(misaRiaOutputParameter.isExecutedServiceError()){
				if(misaRiaOutputParameter.getMisaRiaExceptionModel()==null){
					return createErrorResponse(new MisaRiaExceptionModel());
				}else{
					return createErrorResponse(misaRiaOutputParameter.getMisaRiaExceptionModel());
				}
			}else{
				return createSuccessResponse(misaRiaOutputParameter);
			}
		}catch(Throwable th){
			// Catches every Throwable, including a ClassCastException from a non-String result or
			// an index error when a chunk count disagrees with the chunks written. The whole
			// response is replaced by one chunk holding a plain-text 500 whose body is the
			// throwable's text.
			misaRiaLogger.error("an error during creating http xml message occurred caused by:", th);
			try{
				return new byte[][]{MisaRiaHttpUtil.createHttpResponse(MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR, 
						MisaRiaMimeType.TEXT_PLAIN, null, MisaRiaUtil.getStringFromThrowable(th))};
			}catch(IOException e){
				// Only a failure while building that fallback response escapes this method,
				// wrapped as the converter's own exception.
				throw new MisaRiaInputOutputConverterException(e);
			}
		}
	}
	

	/**
	 * Builds a 200 response whose body, if there is one, is the result object cast to String and
	 * written unescaped.
	 */
	private byte[][] createSuccessResponse(MisaRiaOutputParameter misaRiaOutputParameter) {
		//body
		int bodyByteArraySize = 0;
		if(misaRiaOutputParameter.getResultObject()!=null){
			bodyByteArraySize++;
		}
		byte[][] bodyByteArrays = new byte[bodyByteArraySize][];
		int bodyIndex = -1;
		if(misaRiaOutputParameter.getResultObject()!=null){
			bodyByteArrays[++bodyIndex] =  ((String)misaRiaOutputParameter.getResultObject()).getBytes();
		}
		
		//header
		int headerByteArraySize = 4;//http version, status, connection close, content type
		if(isSimpleCORSEnabled()){
			headerByteArraySize++;
		}
		int bodySize = 0;
		for(byte[] ba : bodyByteArrays){
			bodySize += ba.length;
		}
		// Content-Length is added only for a non-empty body. Example: a 4-byte result with CORS
		// off gives 4 + 3 = 7 header chunks, plus one blank-line chunk and one body chunk, 9 in
		// all. A null result gives 4 + 1 = 5 chunks.
		if(bodySize > 0){
			headerByteArraySize += 3;
		}
		byte[][] headerByteArrays = new byte[headerByteArraySize][];
		int headerIndex = -1;
		headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.HTTP_1_0_SP;
		headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.HTTP_200_OK_STATUS;
		headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.CONNECTION_CLOSE;
		headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.CONTENT_TYPE_APPLICATION_XML;
		if(bodySize > 0){
			headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.CONTENT_LENGTH_WITHOUT_END;
			// The length counts the bytes produced by the same getBytes conversion that produced
			// the body, so the header and the body agree.
			headerByteArrays[++headerIndex] = String.valueOf(bodySize).getBytes();
			headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.HTTP_HEADER_END;
		}
		
		// Placed after Content-Length; its slot was reserved by the CORS increment above, so both
		// checks must stay in step.
		if(isSimpleCORSEnabled()){
			headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.ACCESS_CONTROL_ALLOW_ORIGIN_ALL;
		}
		
		// The chunks are laid out as all the header chunks, then one HTTP_HEADER_END ending the
		// header block, then the body chunks; any added chunk must also be added to this size.
		byte[][] byteArrays = new byte[headerByteArraySize + bodyByteArraySize + 1][]; //+1 for end of header plus one '\r\n'
		int index = -1;
		for(int i = 0; i < headerByteArraySize; i++){
			byteArrays[++index] = headerByteArrays[i];
		}
		byteArrays[++index] = misaRiaOutXMLByteConstant.HTTP_HEADER_END;
		for(int i = 0; i < bodyByteArraySize; i++){
			byteArrays[++index] = bodyByteArrays[i];
		}
		return byteArrays;
	}

	/**
	 * The body is built before the header because Content-Length needs its size. The 14 fixed
	 * chunks are the model start and stop plus a start and stop pair for each of the code,
	 * message, reasons, solutions, stack trace and map. Each present scalar adds 1, each reason or
	 * solution adds 3 and each map entry adds 7. Example: a code and two reasons give 14 + 1 + 6 =
	 * 21 body chunks.
	 */
	private byte[][] createErrorResponse(
			MisaRiaExceptionModel misaRiaExceptionModel) {
		//body
		int bodyByteArraySize = 14; //fixed start and stop elements
		if(misaRiaExceptionModel.getErrorCode()!=null){
			bodyByteArraySize ++;
		}
		if(misaRiaExceptionModel.getErrorMessage()!=null){
			bodyByteArraySize ++;
		}
		if(misaRiaExceptionModel.getErrorReasons()!=null){
			bodyByteArraySize += misaRiaExceptionModel.getErrorReasons().size() * 3;
		}
		if(misaRiaExceptionModel.getErrorSolutions()!=null){
			bodyByteArraySize += misaRiaExceptionModel.getErrorSolutions().size() * 3;
		}
		if(misaRiaExceptionModel.getSourceStackTrace()!=null){
			bodyByteArraySize ++;
		}
		if(misaRiaExceptionModel.getAdditionalErrorCodeMap()!=null){
			bodyByteArraySize += misaRiaExceptionModel.getAdditionalErrorCodeMap().size() * 7;
		}
		byte[][] bodyByteArrays = new byte[bodyByteArraySize][];
		int bodyIndex = -1;
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.MISARIA_EXCEPTION_MODEL_START;
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_CODE_START;
		// When a scalar is absent, its start and stop fragments are still written, so the element
		// comes out empty instead of being omitted.
		if(misaRiaExceptionModel.getErrorCode()!=null){
			bodyByteArrays[++bodyIndex] = MisaRiaXmlUtil.escapeString(misaRiaExceptionModel.getErrorCode()).getBytes();
		}
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_CODE_STOP;
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_MESSAGE_START;
		if(misaRiaExceptionModel.getErrorMessage()!=null){
			bodyByteArrays[++bodyIndex] = MisaRiaXmlUtil.escapeString(misaRiaExceptionModel.getErrorMessage()).getBytes();
		}
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_MESSAGE_STOP;
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_REASONS_LIST_START;
		if(misaRiaExceptionModel.getErrorReasons()!=null){
			for(String errorReason : misaRiaExceptionModel.getErrorReasons()){
				bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_REASON_START;
				bodyByteArrays[++bodyIndex] = MisaRiaXmlUtil.escapeString(errorReason).getBytes();
				bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_REASON_STOP;
			}
		}
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_REASONS_LIST_STOP;
		
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_SOLUTIONS_LIST_START;
		if(misaRiaExceptionModel.getErrorSolutions()!=null){
			for(String errorSolution : misaRiaExceptionModel.getErrorSolutions()){
				bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_SOLUTION_START;
				bodyByteArrays[++bodyIndex] = MisaRiaXmlUtil.escapeString(errorSolution).getBytes();
				bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_SOLUTION_STOP;
			}
		}
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ERROR_SOLUTIONS_LIST_STOP;
		
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.SOURCE_STACK_TRACE_START;
		if(misaRiaExceptionModel.getSourceStackTrace()!=null){
			bodyByteArrays[++bodyIndex] = MisaRiaXmlUtil.escapeString(misaRiaExceptionModel.getSourceStackTrace()).getBytes();
		}
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.SOURCE_STACK_TRACE_STOP;
		
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_START;
		if(misaRiaExceptionModel.getAdditionalErrorCodeMap()!=null ){
			Map<String, String> additionalErrorCodeMap = misaRiaExceptionModel.getAdditionalErrorCodeMap();
			for(String key : additionalErrorCodeMap.keySet()){
				// Each entry takes seven chunks, and the escaped key appears twice: once after
				// KEY_START_OPEN and again after KEY_STOP_OPEN, with the escaped value between
				// KEY_START_CLOSE and KEY_STOP_OPEN.
				bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_START_OPEN;
				bodyByteArrays[++bodyIndex] = MisaRiaXmlUtil.escapeString(key).getBytes();
				bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_START_CLOSE;
				bodyByteArrays[++bodyIndex] = MisaRiaXmlUtil.escapeString(additionalErrorCodeMap.get(key)).getBytes();
				bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_STOP_OPEN;
				bodyByteArrays[++bodyIndex] = MisaRiaXmlUtil.escapeString(key).getBytes();
				bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_STOP_CLOSE;
			}
		}
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_STOP;
		bodyByteArrays[++bodyIndex] = misaRiaOutXMLByteConstant.MISARIA_EXCEPTION_MODEL_STOP;
		
		//header
		int headerByteArraySize = 5;//http version, error http response status, end of status line, connection close, content type
		if(isSimpleCORSEnabled()){
			headerByteArraySize++;
		}
		int bodySize = 0;
		for(byte[] ba : bodyByteArrays){
			bodySize += ba.length;
		}
		if(bodySize > 0){
			headerByteArraySize += 3;
		}
		byte[][] headerByteArrays = new byte[headerByteArraySize][];
		int headerIndex = -1;
		headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.HTTP_1_0_SP;
		if(misaRiaExceptionModel.getErrorHttpResponseStatus()!=null){
			headerByteArrays[++headerIndex] = misaRiaExceptionModel.getErrorHttpResponseStatus().getBytes();
		}else{
			//no error http response status in the model - internal server error is used
			headerByteArrays[++headerIndex] = MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR.toString().getBytes();
		}
		// The status chunk gets its own HTTP_HEADER_END here; this extra chunk makes the header
		// base 5, where the success builder uses 4.
		headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.HTTP_HEADER_END;
		
		headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.CONNECTION_CLOSE;
		headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.CONTENT_TYPE_APPLICATION_XML;
		if(bodySize > 0){
			headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.CONTENT_LENGTH_WITHOUT_END;
			headerByteArrays[++headerIndex] = String.valueOf(bodySize).getBytes();
			headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.HTTP_HEADER_END;
		}
		
		if(isSimpleCORSEnabled()){
			headerByteArrays[++headerIndex] = misaRiaOutXMLByteConstant.ACCESS_CONTROL_ALLOW_ORIGIN_ALL;
		}
		
		// Uses the same layout as the success builder. With CORS on and the 21-chunk body above,
		// this gives 5 + 1 + 3 + 21 + 1 = 31 chunks.
		byte[][] byteArrays = new byte[headerByteArraySize + bodyByteArraySize + 1][];//+1 for end of header plus one '\r\n'
		int index = -1;
		for(int i = 0; i < headerByteArraySize; i++){
			byteArrays[++index] = headerByteArrays[i];
		}
		byteArrays[++index] = misaRiaOutXMLByteConstant.HTTP_HEADER_END;
		for(int i = 0; i < bodyByteArraySize; i++){
			byteArrays[++index] = bodyByteArrays[i];
		}
		return byteArrays;
	}

}
