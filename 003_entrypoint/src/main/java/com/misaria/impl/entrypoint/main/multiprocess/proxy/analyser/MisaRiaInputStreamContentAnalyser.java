/*
 * Declares the contract for a component that reads an incoming input stream and picks an entry
 * point, identified by an int.
 */
package com.misaria.impl.entrypoint.main.multiprocess.proxy.analyser;

import java.io.InputStream;

public interface MisaRiaInputStreamContentAnalyser {

    /**
     * Analyses the content of the given input stream and returns the identifier of the entry point to use.
     */

    int analyseInputStreamAndGetProperEntryPoint(InputStream in);

}
