/*
 * Holds fixed byte sequences for an output writer to copy straight into a response stream. By
 * their names, they fall into status and header pieces and into START/STOP pairs that bracket each
 * written element. The fields are public final instance arrays, so a caller must create an
 * instance to reach them, and every instance allocates its own arrays. final fixes only each
 * reference, not the contents, so a write into one of these arrays changes what that instance
 * supplies from then on.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.http.xml.constatnt;

public class MisaRiaOutHttpXmlByteConstant {
    /**
     * By their names these two are alternatives, and both are 9 bytes long; a writer is meant to
     * emit one of them before a status array.
     */
    public final byte[] HTTP_1_0_SP = new byte[]{72, 84, 84, 80, 47, 49, 46, 48, 32};
    public final byte[] HTTP_1_1_SP = new byte[]{72, 84, 84, 80, 47, 49, 46, 49, 32};

    public final byte[] HTTP_200_OK_STATUS = new byte[]{50, 48, 48, 32, 79, 75, 13, 10};

    public final byte[] CONNECTION_CLOSE = new byte[]{67, 111, 110, 110, 101, 99, 116, 105, 111, 110, 58, 32, 99, 108, 111, 115, 101, 13, 10};

    public final byte[] CONTENT_TYPE_APPLICATION_XML = new byte[]{67, 111, 110, 116, 101, 110, 116, 45, 84, 121, 112, 101, 58, 32, 97, 112, 112, 108, 105, 99, 97, 116, 105, 111, 110, 47, 120, 109, 108, 13, 10};

    public final byte[] ACCESS_CONTROL_ALLOW_ORIGIN_ALL = new byte[]{65, 99, 99, 101, 115, 115, 45, 67, 111, 110, 116, 114, 111, 108, 45, 65, 108, 108, 111, 119, 45, 79, 114, 105, 103, 105, 110, 58, 32, 42, 13, 10};

    /**
     * By its name, this array is meant to be followed by a value that the caller writes itself and
     * then by HTTP_HEADER_END, unlike the complete header arrays above it.
     */
    public final byte[] CONTENT_LENGTH_WITHOUT_END = new byte[]{67, 111, 110, 116, 101, 110, 116, 45, 76, 101, 110, 103, 116, 104, 58, 32};

    public final byte[] HTTP_HEADER_END = new byte[]{13, 10};

    /**
     * Each START array is paired with the STOP array of the same prefix, and the writer must emit
     * them in the order START, content, STOP for the element to be well formed.
     */
    public final byte[] MISARIA_EXCEPTION_MODEL_START = new byte[]{60, 106, 76, 117, 112, 105, 110, 69, 120, 99, 101, 112, 116, 105, 111, 110, 77, 111, 100, 101, 108, 62, 10};
    public final byte[] MISARIA_EXCEPTION_MODEL_STOP = new byte[]{60, 47, 106, 76, 117, 112, 105, 110, 69, 120, 99, 101, 112, 116, 105, 111, 110, 77, 111, 100, 101, 108, 62};

    public final byte[] ERROR_CODE_START = new byte[]{9, 60, 101, 114, 114, 111, 114, 67, 111, 100, 101, 62};
    public final byte[] ERROR_CODE_STOP = new byte[]{60, 47, 101, 114, 114, 111, 114, 67, 111, 100, 101, 62, 10};

    public final byte[] ERROR_MESSAGE_START = new byte[]{9, 60, 101, 114, 114, 111, 114, 77, 101, 115, 115, 97, 103, 101, 62};
    public final byte[] ERROR_MESSAGE_STOP = new byte[]{60, 47, 101, 114, 114, 111, 114, 77, 101, 115, 115, 97, 103, 101, 62, 10};

    /**
     * A list pair is written once around zero or more item pairs, with one ERROR_REASON_START/STOP
     * pair per reason; the solutions pairs below follow the same pattern.
     */
    public final byte[] ERROR_REASONS_LIST_START = new byte[]{9, 60, 101, 114, 114, 111, 114, 82, 101, 97, 115, 111, 110, 115, 62, 10};
    public final byte[] ERROR_REASONS_LIST_STOP = new byte[]{9, 60, 47, 101, 114, 114, 111, 114, 82, 101, 97, 115, 111, 110, 115, 62, 10};
    public final byte[] ERROR_REASON_START = new byte[]{9, 9, 60, 101, 114, 114, 111, 114, 82, 101, 97, 115, 111, 110, 62};
    public final byte[] ERROR_REASON_STOP = new byte[]{60, 47, 101, 114, 114, 111, 114, 82, 101, 97, 115, 111, 110, 62, 10};

    public final byte[] ERROR_SOLUTIONS_LIST_START = new byte[]{9, 60, 101, 114, 114, 111, 114, 83, 111, 108, 117, 116, 105, 111, 110, 115, 62, 10};
    public final byte[] ERROR_SOLUTIONS_LIST_STOP = new byte[]{9, 60, 47, 101, 114, 114, 111, 114, 83, 111, 108, 117, 116, 105, 111, 110, 115, 62, 10};
    public final byte[] ERROR_SOLUTION_START = new byte[]{9, 9, 60, 101, 114, 114, 111, 114, 83, 111, 108, 117, 116, 105, 111, 110, 62};
    public final byte[] ERROR_SOLUTION_STOP = new byte[]{60, 47, 101, 114, 114, 111, 114, 83, 111, 108, 117, 116, 105, 111, 110, 62, 10};

    public final byte[] SOURCE_STACK_TRACE_START = new byte[]{9, 60, 115, 111, 117, 114, 99, 101, 83, 116, 97, 99, 107, 84, 114, 97, 99, 101, 62};
    public final byte[] SOURCE_STACK_TRACE_STOP = new byte[]{60, 47, 115, 111, 117, 114, 99, 101, 83, 116, 97, 99, 107, 84, 114, 97, 99, 101, 62, 10};

    public final byte[] ADDITIONAL_ERROR_CODE_MAP_START = new byte[]{9, 60, 97, 100, 100, 105, 116, 105, 111, 110, 97, 108, 69, 114, 114, 111, 114, 67, 111, 100, 101, 77, 97, 112, 62, 10};
    public final byte[] ADDITIONAL_ERROR_CODE_MAP_STOP = new byte[]{9, 60, 47, 97, 100, 100, 105, 116, 105, 111, 110, 97, 108, 69, 114, 114, 111, 114, 67, 111, 100, 101, 77, 97, 112, 62, 10};
    /**
     * A map entry has a dynamic element name, so each tag is split in two and written as
     * KEY_START_OPEN, key, KEY_START_CLOSE, value, KEY_STOP_OPEN, key, KEY_STOP_CLOSE; the key
     * must be identical both times for the element to close.
     */
    public final byte[] ADDITIONAL_ERROR_CODE_MAP_KEY_START_OPEN = new byte[]{9, 9, 60};
    public final byte[] ADDITIONAL_ERROR_CODE_MAP_KEY_START_CLOSE = new byte[]{62};
    public final byte[] ADDITIONAL_ERROR_CODE_MAP_KEY_STOP_OPEN = new byte[]{60, 47};
    public final byte[] ADDITIONAL_ERROR_CODE_MAP_KEY_STOP_CLOSE = new byte[]{62, 10};
}
