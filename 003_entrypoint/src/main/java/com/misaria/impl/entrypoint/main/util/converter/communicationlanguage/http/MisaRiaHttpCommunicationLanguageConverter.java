/*
 * Contract for turning an HTTP request's path, headers and body text into one
 * MisaRiaInputParameter, throwing a converter exception on bad input.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.exception.MisaRiaHttpCommunicationLanguageConverterException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;

import org.apache.http.Header;

public interface MisaRiaHttpCommunicationLanguageConverter {

    MisaRiaInputParameter createMisaRiaInputParameterFromHttpRequest(String path, Header[] headers, String httpEntityBodyAsString) throws MisaRiaHttpCommunicationLanguageConverterException;

}
