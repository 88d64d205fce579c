/*
 * Contract for turning input bytes into output bytes while writing any progress or diagnostic text
 * to the given PrintStream.
 */
package com.misaria.impl.util.communication.function;

import com.misaria.impl.util.communication.function.exception.TransformateInOutWithPrintStreamingFunctionException;

import java.io.PrintStream;

public interface TransformateInOutWithPrintStreamingFunction
{
	public byte[] executingInputAndGetOutputAsByteArrayWithPrintStreaming( byte[] input, PrintStream printStreamToUse ) throws TransformateInOutWithPrintStreamingFunctionException;
}
