/*
 * Turns a service's output parameter into an HTTP response with a JSON body, returned as an
 * ordered array of byte chunks rather than one joined array. The public method picks the error or
 * the success builder from the parameter's error flag. Each builder first assembles its body
 * chunks and sums their byte lengths for the Content-Length header. It then builds the header
 * chunks, adds one HTTP_HEADER_END separator and appends the body. Fixed markup pieces come from a
 * byte-constant holder kept in a field, and any failure while building falls back to a plain-text
 * 500 response.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.http.json;

import com.misaria.impl.entrypoint.main.util.converter.io.exception.MisaRiaInputOutputConverterException;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.base.MisaRiaBaseHttpOutputConverter;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.json.constatnt.MisaRiaOutHttpJsonByteConstant;
import com.misaria.impl.entrypoint.main.util.json.MisaRiaJsonUtil;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.impl.util.http.MisaRiaHttpResponseStatus;
import com.misaria.impl.util.http.MisaRiaHttpUtil;
import com.misaria.impl.util.http.MisaRiaMimeType;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public class MisaRiaHttpJsonOutputConverterImpl extends MisaRiaBaseHttpOutputConverter {

    /**
     * Supplies every fixed byte chunk (status line pieces, header names, JSON delimiters) that the
     * builders place between the variable parts.
     */
    private MisaRiaOutHttpJsonByteConstant misaRiaOutJsonByteConstant = new MisaRiaOutHttpJsonByteConstant();

    /**
     * The flag goes to the base class, and both builders read it back through isSimpleCORSEnabled
     * to decide whether to add the allow-origin header chunk.
     */
    public MisaRiaHttpJsonOutputConverterImpl(boolean simpleCORSEnabled) {
        super(simpleCORSEnabled);
    }

    @Override
    public byte[][] createProperTextMessageFromMisaRiaOutputParameter(MisaRiaOutputParameter misaRiaOutputParameter) throws MisaRiaInputOutputConverterException {
        try {
            // The error flag alone selects the branch, so a parameter flagged as an error gets an
            // error body even when it also carries a result object.
            if (misaRiaOutputParameter.isExecutedServiceError()) {
                // A missing exception model is replaced by an empty one, so the error builder
                // still emits the full JSON skeleton with empty fields and status 500.
                if (misaRiaOutputParameter.getMisaRiaExceptionModel() == null) {
                    return createErrorResponse(new MisaRiaExceptionModel());
                } else {
                    return createErrorResponse(misaRiaOutputParameter.getMisaRiaExceptionModel());
                }
            } else {
                return createSuccessResponse(misaRiaOutputParameter);
            }
        } catch (Throwable e) {
            misaRiaLogger.error("an error during creating soap message occurred caused by:", e);
            // The fallback is a single chunk built by MisaRiaHttpUtil: status 500, plain-text
            // type, and the throwable's text as the body.
            try {
                return new byte[][]{MisaRiaHttpUtil.createHttpResponse(
                        MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR,
                        MisaRiaMimeType.TEXT_PLAIN,
                        null,
                        MisaRiaUtil.getStringFromThrowable(e)
                )};
            } catch (IOException e1) {
                // Only a failure to build the fallback response itself reaches the caller, wrapped
                // in the converter exception.
                throw new MisaRiaInputOutputConverterException(e1);
            }
        }
    }

    /**
     * The body is either empty or one chunk holding the result object's string form, sent under a
     * 200 status with the JSON content type.
     */
    private byte[][] createSuccessResponse(MisaRiaOutputParameter misaRiaOutputParameter) {

        // Chunk counts are computed before the arrays are allocated, because every array here has
        // a fixed size that must equal the number of chunks later written into it.
        int bodyByteArraySize = 0;
        if (misaRiaOutputParameter.getResultObject() != null) {
            bodyByteArraySize++;
        }
        byte[][] bodyByteArrays = new byte[bodyByteArraySize][];
        int bodyIndex = -1;
        if (misaRiaOutputParameter.getResultObject() != null) {
            bodyIndex++;
            // The result object must be a String, and getBytes uses the platform default charset.
            // Content-Length is summed from these bytes, so it counts encoded bytes, not
            // characters.
            bodyByteArrays[bodyIndex] = (((String) misaRiaOutputParameter.getResultObject()).getBytes());
        }

        // Four base headers: status line prefix, status, connection and content type. CORS adds
        // one more.
        int headerByteArraySize = 4;
        if (isSimpleCORSEnabled()) {
            headerByteArraySize++;
        }
        int bodySize = 0;
        for (byte[] ba : bodyByteArrays) {
            bodySize += ba.length;
        }
        // A null result or an empty string gives a body size of 0, which drops the Content-Length
        // name, value and terminator. Example: CORS on and a 12-byte result give 4+1+3 = 8 header
        // chunks, and 8+1+1 = 10 chunks in total.
        if (bodySize > 0) {
            headerByteArraySize += 3;
        }
        byte[][] headerByteArrays = new byte[headerByteArraySize][];
        int headerIndex = -1;
        headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.HTTP_1_0_SP;
        headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.HTTP_200_OK_STATUS;
        headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.CONNECTION_CLOSE;
        headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.CONTENT_TYPE_APPLICATION_JSON;
        if (bodySize > 0) {
            // The length header is split into its name, the decimal byte count and a terminator,
            // because the count is only known at run time.
            headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.CONTENT_LENGTH_WITHOUT_END;
            headerByteArrays[++headerIndex] = String.valueOf(bodySize).getBytes();
            headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.HTTP_HEADER_END;
        }
        if (isSimpleCORSEnabled()) {
            headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.ACCESS_CONTROL_ALLOW_ORIGIN_ALL;
        }

        // One extra slot holds the separator between headers and body. An empty-string result
        // still adds its zero-length chunk after it.
        byte[][] byteArrays = new byte[headerByteArraySize + bodyByteArraySize + 1][];
        int index = -1;
        for (int i = 0; i < headerByteArraySize; i++) {
            byteArrays[++index] = headerByteArrays[i];
        }
        byteArrays[++index] = misaRiaOutJsonByteConstant.HTTP_HEADER_END;
        for (int i = 0; i < bodyByteArraySize; i++) {
            byteArrays[++index] = bodyByteArrays[i];
        }
        return byteArrays;
    }

    /**
     * The body is a JSON object built from fixed delimiter chunks with escaped model values
     * between them; absent fields keep their delimiters and just leave their value out.
     */
    private byte[][] createErrorResponse(MisaRiaExceptionModel misaRiaExceptionModel) {

        // Fourteen fixed delimiter chunks are always written: the model start and stop plus a
        // start/stop pair for each of the six fields. Each non-null code, message and stack trace
        // adds one chunk, each reason or solution adds three, and each map entry adds five.
        // Example: a code, two reasons and one map entry give 14+1+6+5 = 26.
        int bodyByteArraySize = 14;
        if (misaRiaExceptionModel.getErrorCode() != null) {
            bodyByteArraySize++;
        }
        if (misaRiaExceptionModel.getErrorMessage() != null) {
            bodyByteArraySize++;
        }
        if (misaRiaExceptionModel.getErrorReasons() != null) {
            // These multipliers must match the chunks each loop writes below; if they disagree,
            // the array either overflows or keeps null slots that break the length sum.
            bodyByteArraySize += misaRiaExceptionModel.getErrorReasons().size() * 3;
        }
        if (misaRiaExceptionModel.getErrorSolutions() != null) {
            bodyByteArraySize += misaRiaExceptionModel.getErrorSolutions().size() * 3;
        }
        if (misaRiaExceptionModel.getSourceStackTrace() != null) {
            bodyByteArraySize += 1;
        }
        if (misaRiaExceptionModel.getAdditionalErrorCodeMap() != null) {
            bodyByteArraySize += misaRiaExceptionModel.getAdditionalErrorCodeMap().size() * 5;
        }
        byte[][] bodyByteArrays = new byte[bodyByteArraySize][];
        int bodyIndex = -1;
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.MISARIA_EXCEPTION_MODEL_START;
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_CODE_START;
        if (misaRiaExceptionModel.getErrorCode() != null) {
            bodyByteArrays[++bodyIndex] = MisaRiaJsonUtil.escapeString(misaRiaExceptionModel.getErrorCode()).getBytes();
        }
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_CODE_STOP;
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_MESSAGE_START;
        if (misaRiaExceptionModel.getErrorMessage() != null) {
            bodyByteArrays[++bodyIndex] = MisaRiaJsonUtil.escapeString(misaRiaExceptionModel.getErrorMessage()).getBytes();
        }
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_MESSAGE_STOP;
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_REASONS_LIST_START;
        if (misaRiaExceptionModel.getErrorReasons() != null) {
            Iterator<String> iterator = misaRiaExceptionModel.getErrorReasons().iterator();
            while (iterator.hasNext()) {
                bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_REASON_START;
                bodyByteArrays[++bodyIndex] = MisaRiaJsonUtil.escapeString(iterator.next()).getBytes();
                // The last element gets the _LAST stop chunk, which differs from the one written
                // between elements, so the list ends without the between-element closer.
                bodyByteArrays[++bodyIndex] = iterator.hasNext() ? misaRiaOutJsonByteConstant.ERROR_REASON_STOP
                        : misaRiaOutJsonByteConstant.ERROR_REASON_STOP_LAST;
            }
        }
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_REASONS_LIST_STOP;
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_SOLUTIONS_LIST_START;
        if (misaRiaExceptionModel.getErrorSolutions() != null) {
            Iterator<String> iterator = misaRiaExceptionModel.getErrorSolutions().iterator();
            while (iterator.hasNext()) {
                bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_SOLUTION_START;
                bodyByteArrays[++bodyIndex] = MisaRiaJsonUtil.escapeString(iterator.next()).getBytes();
                bodyByteArrays[++bodyIndex] = iterator.hasNext() ? misaRiaOutJsonByteConstant.ERROR_SOLUTION_STOP
                        : misaRiaOutJsonByteConstant.ERROR_SOLUTION_STOP_LAST;
            }
        }
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ERROR_SOLUTIONS_LIST_STOP;
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.SOURCE_STACK_TRACE_START;
        if (misaRiaExceptionModel.getSourceStackTrace() != null) {
            bodyByteArrays[++bodyIndex] = MisaRiaJsonUtil.escapeString(misaRiaExceptionModel.getSourceStackTrace()).getBytes();
        }
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.SOURCE_STACK_TRACE_STOP;
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_START;
        if (misaRiaExceptionModel.getAdditionalErrorCodeMap() != null) {

            Map<String, String> additionalErrorCodeMap = misaRiaExceptionModel.getAdditionalErrorCodeMap();
            // Entries are written in the map's own key iteration order, with each value looked up
            // by its key.
            Iterator<String> iterator = additionalErrorCodeMap.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_START_OPEN;
                bodyByteArrays[++bodyIndex] = MisaRiaJsonUtil.escapeString(key).getBytes();
                bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_START_CLOSE;
                bodyByteArrays[++bodyIndex] = MisaRiaJsonUtil.escapeString(additionalErrorCodeMap.get(key)).getBytes();
                // The map uses the same rule for its last entry as the two lists above.
                bodyByteArrays[++bodyIndex] = iterator.hasNext() ? misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_VALUE_STOP
                        : misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_VALUE_STOP_LAST;
            }
        }
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_STOP;
        bodyByteArrays[++bodyIndex] = misaRiaOutJsonByteConstant.MISARIA_EXCEPTION_MODEL_STOP;

        // Five base headers here because the status, taken from the model or from the 500 enum's
        // string form, is followed by its own HTTP_HEADER_END chunk. With CORS off and a non-empty
        // body, 5+3 = 8 header chunks; the 26-chunk body above then gives 8+26+1 = 35 in total.
        int headerByteArraySize = 5;
        if (isSimpleCORSEnabled()) {
            headerByteArraySize++;
        }
        int bodySize = 0;
        for (byte[] ba : bodyByteArrays) {
            bodySize += ba.length;
        }
        if(bodySize > 0) {
            headerByteArraySize += 3;
        }
        byte[][] headerByteArrays = new byte[headerByteArraySize][];
        int headerIndex = -1;
        headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.HTTP_1_0_SP;
        // The model's status value is sent as is after the prefix chunk; only a null value falls
        // back to 500.
        if (misaRiaExceptionModel.getErrorHttpResponseStatus() != null) {
            headerByteArrays[++headerIndex] = misaRiaExceptionModel.getErrorHttpResponseStatus().getBytes();
        } else {
            headerByteArrays[++headerIndex] = MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR.toString().getBytes();
        }
        headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.HTTP_HEADER_END;
        headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.CONNECTION_CLOSE;
        headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.CONTENT_TYPE_APPLICATION_JSON;
        if (bodySize > 0) {
            headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.CONTENT_LENGTH_WITHOUT_END;
            headerByteArrays[++headerIndex] = String.valueOf(bodySize).getBytes();
            headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.HTTP_HEADER_END;
        }
        if (isSimpleCORSEnabled()) {
            headerByteArrays[++headerIndex] = misaRiaOutJsonByteConstant.ACCESS_CONTROL_ALLOW_ORIGIN_ALL;
        }

        // The assembly matches the success path: headers, one separator, then body chunks in the
        // order they were written.
        byte[][] byteArrays = new byte[headerByteArraySize + bodyByteArraySize + 1][];
        int index = -1;
        for (int i = 0; i < headerByteArraySize; i++) {
            byteArrays[++index] = headerByteArrays[i];
        }
        byteArrays[++index] = misaRiaOutJsonByteConstant.HTTP_HEADER_END;
        for (int i = 0; i < bodyByteArraySize; i++) {
            byteArrays[++index] = bodyByteArrays[i];
        }
        return byteArrays;
    }

}
