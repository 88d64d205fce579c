/*
 * Contract for choosing a delegate entry point from a stream's content by its list index.
 */
package com.misaria.impl.entrypoint.main.proxy.analyser;

import java.io.InputStream;

public interface MisaRiaInputStreamContentAnalyser {
    int analyseInputStreamAndGetProperEntryPoint(InputStream inputStream);
}
