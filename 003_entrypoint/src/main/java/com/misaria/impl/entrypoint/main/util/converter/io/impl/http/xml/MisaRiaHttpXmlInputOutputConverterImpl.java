/*
 * Turns the outcome of an RPC invocation into an HTTP/1.0 response with an XML body. The response
 * is returned as an array of byte fragments laid out in message order. The public method picks one
 * of two builders: a success response with status 200 and the result string as body, or an error
 * response that serialises a MisaRiaExceptionModel into tagged XML. Both builders first count the
 * fragments they will write, allocate the array, then fill it using a pre-incremented index, so
 * each count must match the writes exactly. Any failure falls back to a plain-text 500 response.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.http.xml;

import com.misaria.impl.entrypoint.main.util.converter.io.exception.MisaRiaInputOutputConverterException;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.base.MisaRiaBaseHttpInputOutputConverter;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.xml.constatnt.MisaRiaOutHttpXmlByteConstant;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaHttpResponseStatus;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaHttpUtil;
import com.misaria.impl.util.http.MisaRiaMimeType;
import com.misaria.impl.entrypoint.main.util.xml.MisaRiaXmlUtil;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

import java.util.Map;

/**
 * RPC call HTTP message converter. Builds HTTP 1.0 responses in XML format
 * that return the result of an RPC invocation.
 */
public class MisaRiaHttpXmlInputOutputConverterImpl extends MisaRiaBaseHttpInputOutputConverter {

    /**
     * Holds the fixed byte fragments (status line parts, headers, XML tags). The builders put
     * these arrays into their result by reference, so every response from this instance shares
     * them.
     */
    private MisaRiaOutHttpXmlByteConstant misaRiaOutXMLByteConstant = new MisaRiaOutHttpXmlByteConstant();

    /**
     * The flag goes to the base class. isSimpleCORSEnabled then decides whether both builders
     * count one more slot and add the ACCESS_CONTROL_ALLOW_ORIGIN_ALL header fragment.
     */
    public MisaRiaHttpXmlInputOutputConverterImpl(boolean simpleCORSEnabled) {
        super(simpleCORSEnabled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[][] createProperTextMessageFromMisaRiaOutputParameter(MisaRiaOutputParameter misaRiaOutputParameter)
            throws MisaRiaInputOutputConverterException {
        try {
            // The two paths are exclusive: when the service reported an error, the result object
            // is ignored.
            if (misaRiaOutputParameter.isExecutedServiceError()) {
                // A service error without an exception model still gets the XML error body, built
                // from a fresh MisaRiaExceptionModel, so the builder never sees null.
                if (misaRiaOutputParameter.getMisaRiaExceptionModel() == null) {
                    return createErrorResponse(new MisaRiaExceptionModel());
                }
                return createErrorResponse(misaRiaOutputParameter.getMisaRiaExceptionModel());
            }
            return createSuccessResponse(misaRiaOutputParameter);
        } catch (Throwable th) {
            misaRiaLogger.error("an error during creating http xml message occurred caused by:", th);
            return new byte[][]{MisaRiaHttpUtil.createHttpResponse(MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR, MisaRiaMimeType.TEXT_PLAIN, null, MisaRiaUtil.getStringFromThrowable(th))};
        }
    }

    /**
     * Writes four fixed fragments: version, 200 status, XML content type and header end. It adds
     * the CORS header when enabled and the result text when present, so CORS on with a result
     * gives 6 fragments. The result is encoded with String.getBytes(), which uses the platform
     * default charset.
     */
    private byte[][] createSuccessResponse(MisaRiaOutputParameter misaRiaOutputParameter) {
        // not secure cast
        int byteArraysSize = 4;
        if (isSimpleCORSEnabled()) {
            byteArraysSize += 1;
        }
        if (misaRiaOutputParameter.getResultObject() != null) {
            byteArraysSize += 1;
        }
        // Each write below pre-increments index, so the last write lands on byteArraysSize - 1.
        // Adding a fragment means raising the count above, or the array either overflows or ends
        // in null slots.
        byte[][] byteArrays = new byte[byteArraysSize][];
        int index = 0;
        byteArrays[index] = misaRiaOutXMLByteConstant.HTTP_1_0_SP;
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.HTTP_200_OK_STATUS;
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.CONTENT_TYPE_APPLICATION_XML;
        if (isSimpleCORSEnabled()) {
            index += 1;
            byteArrays[index] = misaRiaOutXMLByteConstant.ACCESS_CONTROL_ALLOW_ORIGIN_ALL;
        }
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.HTTP_HEADER_END;

        // Without a result object, the response ends at the header end fragment and has no body.
        if (misaRiaOutputParameter.getResultObject() != null) {
            index += 1;
            byteArrays[index] = ((String) misaRiaOutputParameter.getResultObject()).getBytes();
        }
        return byteArrays;
    }

    /**
     * Writes a status line taken from the model, the XML content type, the optional CORS header
     * and an XML body. The body holds code, message, reasons, solutions, stack trace and
     * additional code map elements. Each element's start and stop tags are written even when that
     * field is null.
     */
    private byte[][] createErrorResponse(MisaRiaExceptionModel misaRiaExceptionModel) {
        int byteArraysSize = 0;
        // 19 is the number of fragments written whatever the model holds: version, status, two
        // header ends, content type, the model's start and stop tags, and the start and stop tags
        // of its six sections. Example: CORS on, code and message set, two reasons and nothing
        // else gives 19 + 1 + 1 + 1 + 2*3 = 28.
        byteArraysSize += 19;
        if (isSimpleCORSEnabled()) {
            byteArraysSize += 1;
        }
        if (misaRiaExceptionModel.getErrorCode() != null) {
            byteArraysSize += 1;
        }
        if (misaRiaExceptionModel.getErrorMessage() != null) {
            byteArraysSize += 1;
        }
        if (misaRiaExceptionModel.getErrorReasons() != null) {
            // Each reason takes three fragments: start tag, escaped text and stop tag. Solutions
            // below are counted the same way.
            byteArraysSize += misaRiaExceptionModel.getErrorReasons().size() * 3;
        }
        if (misaRiaExceptionModel.getErrorSolutions() != null) {
            byteArraysSize += misaRiaExceptionModel.getErrorSolutions().size() * 3;
        }
        if (misaRiaExceptionModel.getSourceStackTrace() != null) {
            byteArraysSize += 1;
        }
        if (misaRiaExceptionModel.getAdditionalErrorCodeMap() != null) {
            // Each map entry takes seven fragments, because its key is written twice, in the
            // opening tag and in the closing tag around the value.
            byteArraysSize += misaRiaExceptionModel.getAdditionalErrorCodeMap().size() * 7;
        }

        byte[][] byteArrays = new byte[byteArraysSize][];
        int index = 0;
        byteArrays[index] = misaRiaOutXMLByteConstant.HTTP_1_0_SP;
        // The model's status is a string used as is. Without one, the response falls back to the
        // enum text for HTTP_500_INTERNAL_SERVER_ERROR.
        if (misaRiaExceptionModel.getErrorHttpResponseStatus() != null) {
            index += 1;
            byteArrays[index] = misaRiaExceptionModel.getErrorHttpResponseStatus().getBytes();
        } else {
            //default value
            index += 1;
            byteArrays[index] = MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR.toString().getBytes();
        }
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.HTTP_HEADER_END;
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.CONTENT_TYPE_APPLICATION_XML;
        if (isSimpleCORSEnabled()) {
            index += 1;
            byteArrays[index] = misaRiaOutXMLByteConstant.ACCESS_CONTROL_ALLOW_ORIGIN_ALL;
        }
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.HTTP_HEADER_END;
        //body begin
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.MISARIA_EXCEPTION_MODEL_START;
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_CODE_START;
        if (misaRiaExceptionModel.getErrorCode() != null) {
            index += 1;
            // Every text value goes through MisaRiaXmlUtil.escapeString before encoding so it can
            // sit between the XML tags.
            byteArrays[index] = MisaRiaXmlUtil.escapeString(misaRiaExceptionModel.getErrorCode()).getBytes();
        }
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_CODE_STOP;

        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_MESSAGE_START;
        if (misaRiaExceptionModel.getErrorMessage() != null) {
            index += 1;
            byteArrays[index] = MisaRiaXmlUtil.escapeString(misaRiaExceptionModel.getErrorMessage()).getBytes();
        }
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_MESSAGE_STOP;

        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_REASONS_LIST_START;
        if (misaRiaExceptionModel.getErrorReasons() != null) {
            for (String errorReason : misaRiaExceptionModel.getErrorReasons()) {
                index += 1;
                byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_REASON_START;
                index += 1;
                byteArrays[index] = MisaRiaXmlUtil.escapeString(errorReason).getBytes();
                index += 1;
                byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_REASON_STOP;
            }
        }

        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_REASONS_LIST_STOP;
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_SOLUTIONS_LIST_START;
        if (misaRiaExceptionModel.getErrorSolutions() != null) {
            for (String errorSolution : misaRiaExceptionModel.getErrorSolutions()) {
                index += 1;
                byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_SOLUTION_START;
                index += 1;
                byteArrays[index] = MisaRiaXmlUtil.escapeString(errorSolution).getBytes();
                index += 1;
                byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_SOLUTION_STOP;
            }

        }

        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ERROR_SOLUTIONS_LIST_STOP;
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.SOURCE_STACK_TRACE_START;
        if (misaRiaExceptionModel.getSourceStackTrace() != null) {
            index += 1;
            byteArrays[index] = MisaRiaXmlUtil.escapeString(misaRiaExceptionModel.getSourceStackTrace()).getBytes();
        }
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.SOURCE_STACK_TRACE_STOP;
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_START;
        if (misaRiaExceptionModel.getAdditionalErrorCodeMap() != null) {
            Map<String, String> additionalErrorCodeMap = misaRiaExceptionModel.getAdditionalErrorCodeMap();
            // Entries come out in the map's keySet order. The slot count above used size(), which
            // must still hold when this loop runs.
            for (String key : additionalErrorCodeMap.keySet()) {
                index += 1;
                byteArrays[index] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_START_OPEN;
                index += 1;
                byteArrays[index] = MisaRiaXmlUtil.escapeString(key).getBytes();
                index += 1;
                byteArrays[index] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_START_CLOSE;
                index += 1;
                byteArrays[index] = MisaRiaXmlUtil.escapeString(additionalErrorCodeMap.get(key)).getBytes();
                index += 1;
                byteArrays[index] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_STOP_OPEN;
                index += 1;
                byteArrays[index] = MisaRiaXmlUtil.escapeString(key).getBytes();
                index += 1;
                byteArrays[index] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_STOP_CLOSE;
            }
        }
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.ADDITIONAL_ERROR_CODE_MAP_STOP;
        index += 1;
        byteArrays[index] = misaRiaOutXMLByteConstant.MISARIA_EXCEPTION_MODEL_STOP;
        // When the counting above matched the writes, index now equals byteArraysSize - 1 and no
        // slot is left null.
        return byteArrays;
    }

}
