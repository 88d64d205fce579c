/*
 * Holds the fixed byte fragments that a JSON HTTP response is built from: status-line and header
 * pieces, then opening and closing fragments for each field of the exception model. A writer emits
 * a START fragment, the value bytes, then a STOP fragment, field by field, so the fragments
 * themselves carry the quoting, indentation and commas. All fields are public final instance
 * arrays, so each holder instance has its own arrays and callers read them directly by name.
 */
package com.misaria.impl.entrypoint.main.util.converter.io.impl.http.json.constatnt;

public class MisaRiaOutHttpJsonByteConstant {

	/**
	 * A status line is formed by writing one of the version fragments and then a status fragment;
	 * the version fragment ends in a space, so nothing is inserted between them.
	 */
	public final byte[] HTTP_1_0_SP 							= {72,84,84,80,47,49,46,48,32};	//HTTP/1.0 
	public final byte[] HTTP_1_1_SP 							= {72,84,84,80,47,49,46,49,32};	//HTTP/1.1
	public final byte[] HTTP_200_OK_STATUS 						= {50,48,48,32,79,75,13,10};	//200 OK\r\n
	
	public final byte[] CONNECTION_CLOSE 						= {67,111,110,110,101,99,116,105,111,110,58,32,99,108,111,115,101,13,10}; //Connection: close\r\n 
	public final byte[] CONTENT_TYPE_APPLICATION_JSON 			= {67,111,110,116,101,110,116,45,84,121,112,101,58,32,97,112,112,108,105,99,97,116,105,111,110,47,106,115,111,110,13,10};// Content-Type: application/json\r\n
	
	public final byte[] ACCESS_CONTROL_ALLOW_ORIGIN_ALL 		= {65,99,99,101,115,115,45,67,111,110,116,114,111,108,45,65,108,108,111,119,45,79,114,105,103,105,110,58,32,42,13,10};
	/**
	 * Left open so the decimal byte count of the body can be written right after it, with
	 * HTTP_HEADER_END then closing the line.
	 */
	public final byte[] CONTENT_LENGTH_WITHOUT_END				= {67,111,110,116,101,110,116,45,76,101,110,103,116,104,58,32}; // Content-Length: 
	/**
	 * Serves both as the terminator of a single header line and, written once more after the last
	 * header, as the blank line that separates the headers from the body.
	 */
	public final byte[] HTTP_HEADER_END							= {13,10};
	
	
	
	//=================================================================
	//=================================================================
	//				MISARIA EXCEPTION MODEL BYTES
	//=================================================================
	//=================================================================
	

	//MisaRiaExceptionModel  ->
	//{
	public final byte[] MISARIA_EXCEPTION_MODEL_START			= {123,10};
	//}
	public final byte[] MISARIA_EXCEPTION_MODEL_STOP				= {125};
	
	//errorCode(String)
	//	"errorCode": "errorCodeValue",
	public final byte[] ERROR_CODE_START						= {9,34,101,114,114,111,114,67,111,100,101,34,58,32,34};
	public final byte[] ERROR_CODE_STOP							= {34,44,10};
	
	//errorMessage(String)
	//	"errorMessage": "errorMessageValue",
	public final byte[] ERROR_MESSAGE_START						= {9,34,101,114,114,111,114,77,101,115,115,97,103,101,34,58,32,34};
	public final byte[] ERROR_MESSAGE_STOP						= {34,44,10};
	
	//errorReasons(Array of String)
	//	"errorReasons": [
	//		"reasonValue",
	//		"reasonValue"
	//	],
	public final byte[] ERROR_REASONS_LIST_START				= {9,34,101,114,114,111,114,82,101,97,115,111,110,115,34,58,32,91,10};
	public final byte[] ERROR_REASONS_LIST_STOP					= {9,93,44,10};
	public final byte[] ERROR_REASON_START						= {9,9,34};
	/**
	 * Picking the wrong closing fragment leaves either a trailing comma or a missing comma between
	 * elements, so a writer has to detect the last element before it closes it.
	 */
	public final byte[] ERROR_REASON_STOP						= {34,44,10};	//for all elements in array without last one
	public final byte[] ERROR_REASON_STOP_LAST					= {34,10};		//for last array's element
	
	//errorSolutions(Array of String)
	//	"errorSolutions": [
	//		"solutionValue",
	//		"solutionValue"
	//	],
	public final byte[] ERROR_SOLUTIONS_LIST_START				= {9,34,101,114,114,111,114,83,111,108,117,116,105,111,110,115,34,58,32,91,10};
	public final byte[] ERROR_SOLUTIONS_LIST_STOP				= {9,93,44,10};
	public final byte[] ERROR_SOLUTION_START					= {9,9,34};
	public final byte[] ERROR_SOLUTION_STOP						= {34,44,10};	//for all elements in array without last one
	public final byte[] ERROR_SOLUTION_STOP_LAST				= {34,10};		//for last array's element

	//sourceStackTraceValue(only String)
	//"sourceStackTrace": "sourceStackTraceValue",
	public final byte[] SOURCE_STACK_TRACE_START				= {9,34,115,111,117,114,99,101,83,116,97,99,107,84,114,97,99,101,34,58,32,34};
	public final byte[] SOURCE_STACK_TRACE_STOP					= {34,44,10};
	
	//additionalErrorCodeMap (Map of <String, String>) 
	//	"additionalErrorCodeMap": {
	//		"key": "value",
	//	}
	public final byte[] ADDITIONAL_ERROR_CODE_MAP_START 		= {9,34,97,100,100,105,116,105,111,110,97,108,69,114,114,111,114,67,111,100,101,77,97,112,34,58,32,123,10};
	public final byte[] ADDITIONAL_ERROR_CODE_MAP_STOP			= {9,125,10};
	/**
	 * A map entry is written as KEY_START_OPEN, the key, KEY_START_CLOSE, the value, and then
	 * VALUE_STOP, or VALUE_STOP_LAST for the final entry.
	 */
	public final byte[] ADDITIONAL_ERROR_CODE_MAP_KEY_START_OPEN= {9,9,34};
	public final byte[] ADDITIONAL_ERROR_CODE_MAP_KEY_START_CLOSE= {34,58,32,34};
	
	public final byte[] ADDITIONAL_ERROR_CODE_MAP_VALUE_STOP 	= {34,44,10};
	public final byte[] ADDITIONAL_ERROR_CODE_MAP_VALUE_STOP_LAST 	= {34,10};
	
}
