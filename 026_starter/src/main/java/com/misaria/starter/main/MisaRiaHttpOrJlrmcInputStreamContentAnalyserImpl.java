/*
 * Reads exactly one byte and maps it to an index among the proxy's entry points; the byte is
 * consumed from the stream passed in, and a read failure becomes an UncheckedIOException.
 */
package com.misaria.starter.main;

import com.misaria.impl.entrypoint.main.proxy.analyser.MisaRiaInputStreamContentAnalyser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Chooses the proxy's entry point by the first byte a client sends: an HTTP request starts with
 * the upper-case letters of its method and goes to the elastic HTTP entry point, anything else
 * (a binary JLRMC frame starts with its size) to the JLRMC entry point.
 */
public class MisaRiaHttpOrJlrmcInputStreamContentAnalyserImpl implements MisaRiaInputStreamContentAnalyser {

    public static final int JLRMC_ENTRY_POINT_INDEX = 0;
    public static final int HTTP_ENTRY_POINT_INDEX = 1;

    @Override
    public int analyseInputStreamAndGetProperEntryPoint(InputStream inputStream) {
        try {
            int firstByte = inputStream.read();
            // Only 'A' through 'Z' (65 to 90) choose HTTP: "GET ..." starts with 71 and gives 1,
            // while end of stream (-1) or a leading size byte of 0 gives 0.
            return firstByte >= 'A' && firstByte <= 'Z' ? HTTP_ENTRY_POINT_INDEX : JLRMC_ENTRY_POINT_INDEX;
        } catch (IOException e) {
            throw new UncheckedIOException("can not read the first byte of the request caused by:", e);
        }
    }
}
