/*
 * Builds a JSON HTTP response as an ordered array of byte chunks from a MisaRiaOutputParameter.
 * createProperTextMessageFromMisaRiaOutputParameter picks createErrorResponse when the service
 * reports an error, and createSuccessResponse otherwise. It turns any failure while building into
 * a single 500 text/plain chunk. Both builders first count the chunks they will need, allocate the
 * array once and then fill it in order with a running index. The counting and filling steps must
 * therefore stay in step: if one is changed without the other, the index overruns the array or
 * leaves null slots.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.http.json;

import com.misaria.impl.entrypoint.main.util.converter.io.exception.MisaRiaInputOutputConverterException;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.base.MisaRiaBaseHttpInputOutputConverter;
import com.misaria.impl.entrypoint.main.util.converter.io.impl.http.json.constatnt.MisaRiaOutHttpJsonByteConstant;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaHttpResponseStatus;
import com.misaria.impl.entrypoint.main.util.http.MisaRiaHttpUtil;
import com.misaria.impl.util.http.MisaRiaMimeType;
import com.misaria.impl.entrypoint.main.util.json.MisaRiaJsonUtil;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.model.exception.MisaRiaExceptionModel;
import com.misaria.interfaces.common.to.MisaRiaOutputParameter;

import java.util.Iterator;
import java.util.Map;

public class MisaRiaHttpJsonInputOutputConverterImpl extends MisaRiaBaseHttpInputOutputConverter {

    /**
     * Holds the fixed byte chunks: status line parts, headers and the JSON delimiters.
     */
    private MisaRiaOutHttpJsonByteConstant misaRiaOutJsonByteConstant;

    public MisaRiaHttpJsonInputOutputConverterImpl(boolean simpleCORSEnabled) {
        super(simpleCORSEnabled);
        misaRiaOutJsonByteConstant = new MisaRiaOutHttpJsonByteConstant();
    }

    @Override
    public byte[][] createProperTextMessageFromMisaRiaOutputParameter(MisaRiaOutputParameter misaRiaOutputParameter) throws MisaRiaInputOutputConverterException {

        try {
            // The error flag alone decides the branch; a null exception model is replaced by an
            // empty one, so createErrorResponse never gets null.
            if (misaRiaOutputParameter.isExecutedServiceError()) {
                if (misaRiaOutputParameter.getMisaRiaExceptionModel() == null) {
                    return createErrorResponse(new MisaRiaExceptionModel());
                } else {
                    return createErrorResponse(misaRiaOutputParameter.getMisaRiaExceptionModel());
                }
            }
            return createSuccessResponse(misaRiaOutputParameter);
        } catch (Throwable t) {
            // Catches any Throwable, such as a result object that is not a String. The whole
            // response then becomes one 500 text/plain chunk whose body is the text
            // MisaRiaUtil.getStringFromThrowable makes of the failure.
            misaRiaLogger.error("an error during creating soap message occurred caused by:", t);
            return new byte[][]{MisaRiaHttpUtil.createHttpResponse(
                    MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR,
                    MisaRiaMimeType.TEXT_PLAIN, null, MisaRiaUtil.getStringFromThrowable(t))};
        }
    }


    /**
     * Chunk count is 4 fixed parts, plus 1 for CORS and 1 for a body. Example: CORS off with a
     * result gives 5 slots, filled at indices 0 to 4.
     */
    private byte[][] createSuccessResponse(MisaRiaOutputParameter misaRiaOutputParameter) {
        int byteArraysSize = 4;
        if (isSimpleCORSEnabled()) {
            byteArraysSize++;
        }
        if (misaRiaOutputParameter.getResultObject() != null) {
            byteArraysSize++;
        }

        byte[][] byteArrays = new byte[byteArraysSize][];
        int index = 0;

        byteArrays[index] = misaRiaOutJsonByteConstant.HTTP_1_0_SP;
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.HTTP_200_OK_STATUS;
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.CONTENT_TYPE_APPLICATION_JSON;
        // The CORS header goes between the content type and the header end, and index only
        // advances for it when it is enabled.
        if (isSimpleCORSEnabled()) {
            index++;
            byteArrays[index] = misaRiaOutJsonByteConstant.ACCESS_CONTROL_ALLOW_ORIGIN_ALL;
        }
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.HTTP_HEADER_END;

        if (misaRiaOutputParameter.getResultObject() != null) {
            index++;
            // The result object is cast to String and encoded with the platform default charset;
            // it is sent as is, with no JSON escaping.
            byteArrays[index] = ((String) misaRiaOutputParameter.getResultObject()).getBytes();
        }


        return byteArrays;
    }

    /**
     * Chunk count is 19 fixed parts, plus 1 each for CORS, error code, message and stack trace, 3
     * per reason and per solution, and 5 per map entry. Example: CORS on, code and message set and
     * two reasons give 19+1+1+1+6 = 28 slots, with index ending at 27.
     */
    private byte[][] createErrorResponse(MisaRiaExceptionModel misaRiaExceptionModel) {
        int byteArraysSize = 19;// fixed parts: status line, headers and the empty JSON exception model structure
        if (isSimpleCORSEnabled()) {
            byteArraysSize++;
        }
        if (misaRiaExceptionModel.getErrorCode() != null) {
            byteArraysSize++;
        }
        if (misaRiaExceptionModel.getErrorMessage() != null) {
            byteArraysSize++;
        }
        if (misaRiaExceptionModel.getErrorReasons() != null) {
            byteArraysSize = byteArraysSize + 3 * misaRiaExceptionModel.getErrorReasons().size();
        }
        if (misaRiaExceptionModel.getErrorSolutions() != null) {
            byteArraysSize = byteArraysSize + 3 * misaRiaExceptionModel.getErrorSolutions().size();
        }
        if (misaRiaExceptionModel.getSourceStackTrace() != null) {
            byteArraysSize++;
        }
        if (misaRiaExceptionModel.getAdditionalErrorCodeMap() != null) {
            byteArraysSize = byteArraysSize + 5 * misaRiaExceptionModel.getAdditionalErrorCodeMap().size();
        }

        byte[][] byteArrays = new byte[byteArraysSize][];
        int index = 0;
        byteArrays[index] = misaRiaOutJsonByteConstant.HTTP_1_0_SP;
        // The model's own status string is used when present; otherwise the bytes of the 500 enum
        // constant's toString form are used.
        if (misaRiaExceptionModel.getErrorHttpResponseStatus() != null) {
            index++;
            byteArrays[index] = misaRiaExceptionModel.getErrorHttpResponseStatus().getBytes();
        } else {
            index++;
            byteArrays[index] = MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR.toString().getBytes();
        }
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.HTTP_HEADER_END;

        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.CONTENT_TYPE_APPLICATION_JSON;
        if (isSimpleCORSEnabled()) {
            index++;
            byteArrays[index] = misaRiaOutJsonByteConstant.ACCESS_CONTROL_ALLOW_ORIGIN_ALL;
        }
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.HTTP_HEADER_END;

        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.MISARIA_EXCEPTION_MODEL_START;

        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_CODE_START;
        // A null code leaves the START and STOP chunks next to each other, so the field stays in
        // the output with nothing between its delimiters.
        if (misaRiaExceptionModel.getErrorCode() != null) {
            index++;
            byteArrays[index] = MisaRiaJsonUtil.escapeString(misaRiaExceptionModel.getErrorCode()).getBytes();
        }
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_CODE_STOP;

        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_MESSAGE_START;
        if (misaRiaExceptionModel.getErrorMessage() != null) {
            index++;
            byteArrays[index] = MisaRiaJsonUtil.escapeString(misaRiaExceptionModel.getErrorMessage()).getBytes();
        }
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_MESSAGE_STOP;

        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_REASONS_LIST_START;

        // Each reason takes three chunks: opener, escaped text and closer. The last reason uses
        // the _LAST closer, so the chunk after the final entry differs from the one between
        // entries.
        if (misaRiaExceptionModel.getErrorReasons() != null) {
            Iterator<String> iterator = misaRiaExceptionModel.getErrorReasons().iterator();
            while (iterator.hasNext()) {
                index++;
                byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_REASON_START;
                index++;
                byteArrays[index] = MisaRiaJsonUtil.escapeString(iterator.next()).getBytes();
                index++;
                byteArrays[index] = iterator.hasNext() ? misaRiaOutJsonByteConstant.ERROR_REASON_STOP : misaRiaOutJsonByteConstant.ERROR_REASON_STOP_LAST;
            }
        }
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_REASONS_LIST_STOP;

        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_SOLUTIONS_LIST_START;

        // Same three-chunk pattern as the reasons, including the _LAST closer on the final
        // solution.
        if (misaRiaExceptionModel.getErrorSolutions() != null) {
            Iterator<String> iterator = misaRiaExceptionModel.getErrorSolutions().iterator();
            while (iterator.hasNext()) {
                index++;
                byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_SOLUTION_START;
                index++;
                byteArrays[index] = MisaRiaJsonUtil.escapeString(iterator.next()).getBytes();
                index++;
                byteArrays[index] = iterator.hasNext() ? misaRiaOutJsonByteConstant.ERROR_SOLUTION_STOP : misaRiaOutJsonByteConstant.ERROR_SOLUTION_STOP_LAST;
            }
        }
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ERROR_SOLUTIONS_LIST_STOP;

        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.SOURCE_STACK_TRACE_START;
        if (misaRiaExceptionModel.getSourceStackTrace() != null) {
            index++;
            byteArrays[index] = MisaRiaJsonUtil.escapeString(misaRiaExceptionModel.getSourceStackTrace()).getBytes();
        }
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.SOURCE_STACK_TRACE_STOP;

        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_START;
        // Each entry takes five chunks: key opener, escaped key, key closer, escaped value and
        // value closer. The order follows the map's key iteration, and the final entry gets the
        // _LAST closer.
        if (misaRiaExceptionModel.getAdditionalErrorCodeMap() != null) {
            Map<String, String> additionalErrorCodeMap = misaRiaExceptionModel.getAdditionalErrorCodeMap();

            Iterator<String> iterator = additionalErrorCodeMap.keySet().iterator();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();

                index++;
                byteArrays[index] = misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_START_OPEN;
                index++;
                byteArrays[index] = MisaRiaJsonUtil.escapeString(key).getBytes();
                index++;
                byteArrays[index] = misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_KEY_START_CLOSE;
                index++;
                byteArrays[index] = MisaRiaJsonUtil.escapeString(additionalErrorCodeMap.get(key)).getBytes();
                index++;
                byteArrays[index] = iterator.hasNext() ? misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_VALUE_STOP : misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_VALUE_STOP_LAST;
            }
        }
        index++;
        byteArrays[index] = misaRiaOutJsonByteConstant.ADDITIONAL_ERROR_CODE_MAP_STOP;

        index++;
        // This closing chunk fills the last slot, so index now equals byteArraysSize minus 1.
        byteArrays[index] = misaRiaOutJsonByteConstant.MISARIA_EXCEPTION_MODEL_STOP;

        return byteArrays;
    }
}
