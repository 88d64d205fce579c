/*
 * Builds a MisaRiaInputParameter from an HTTP request in three fixed steps. The path supplies the
 * application, service and method names, the recognised headers fill in request metadata, and a
 * subclass parses the body. A failure in any step throws, so no partly filled parameter is
 * returned.
 */
package com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.base;

import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.MisaRiaHttpCommunicationLanguageConverter;
import com.misaria.impl.entrypoint.main.util.converter.communicationlanguage.http.exception.MisaRiaHttpCommunicationLanguageConverterException;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;

import java.util.Locale;

import org.apache.http.Header;

public abstract class MisaRiaBaseHttpCommunicationLanguageConverterImpl implements MisaRiaHttpCommunicationLanguageConverter {

    @Override
    public MisaRiaInputParameter createMisaRiaInputParameterFromHttpRequest(String path, Header[] headers, String httpEntityBodyAsString) throws MisaRiaHttpCommunicationLanguageConverterException {

        MisaRiaInputParameter misaRiaInputParameter = new MisaRiaInputParameter();

        setParametersFromURI(misaRiaInputParameter, path);
        setParametersFromHeaders(misaRiaInputParameter, headers);
        setParametersFromBody(misaRiaInputParameter, httpEntityBodyAsString);

        return misaRiaInputParameter;
    }

    protected void setParametersFromURI(MisaRiaInputParameter misaRiaInputParameter, String path) throws MisaRiaHttpCommunicationLanguageConverterException {

        // A null, empty or relative path is rejected before splitting.
        if (path == null || path.length() == 0 || path.charAt(0) != '/') {
            throw new MisaRiaHttpCommunicationLanguageConverterException("wrong path: " + path + ", should start with /.");
        }
        // For /app/svc/run the split gives empty, app, svc and run: four elements, with the
        // leading slash producing the empty first one. String.split drops trailing empty strings,
        // so /app/svc/run/ also gives four.
        String[] splitedPath = path.split("/");

        // Anything other than exactly three segments fails; for example, /app/svc gives only three
        // elements. Empty inner segments, as in /app//run, still give four elements and pass,
        // which leaves an empty service name.
        if (splitedPath.length != 4 && !(splitedPath.length == 5 && splitedPath[4].isEmpty())) {
            throw new MisaRiaHttpCommunicationLanguageConverterException("wrong path: " + path + ", should follow pattern /[applicationName]/[serviceName]/[methodName].");
        }

        misaRiaInputParameter.setApplicationName(splitedPath[1]);
        misaRiaInputParameter.setServiceName(splitedPath[2]);
        misaRiaInputParameter.setMethodName(splitedPath[3]);
    }

    protected void setParametersFromHeaders(MisaRiaInputParameter misaRiaInputParameter, Header[] headers) {
        // Header names are matched case-insensitively and unknown headers are ignored. A repeated
        // header calls its setter again, in array order. A null array throws NullPointerException.
        for (Header header : headers) {
            String headerName = header.getName();
            if (headerName.equalsIgnoreCase("X-JLNS-Locale")) {
                // The whole header value is passed to Locale as its language argument.
                misaRiaInputParameter.setLocale(new Locale(header.getValue()));
            } else if (headerName.equalsIgnoreCase("X-JLNS-Privilege-Names")) {
                // Values are split on bare commas without trimming, so "a, b" gives "a" and " b".
                misaRiaInputParameter.setPrivilegeNames(header.getValue().split(","));
            } else if (headerName.equalsIgnoreCase("X-JLNS-Asynchronous-Bus-Name")) {
                misaRiaInputParameter.setAsynchronousBusName(header.getValue());
            } else if (headerName.equalsIgnoreCase("X-JLNS-Sequence-Name")) {
                misaRiaInputParameter.setSequenceName(header.getValue());
            } else if (headerName.equalsIgnoreCase("X-JLNS-Request-ID")) {
                misaRiaInputParameter.setRequestId(header.getValue());
            } else if (headerName.equalsIgnoreCase("X-JLNS-Session-ID")) {
                misaRiaInputParameter.setSessionId(header.getValue());
            } else if (headerName.equalsIgnoreCase("X-JLNS-User")) {
                misaRiaInputParameter.setUser(header.getValue());
            } else if (headerName.equalsIgnoreCase("X-JLNS-Client-Application-Name")) {
                misaRiaInputParameter.setClientApplicationName(header.getValue());
            } else if (headerName.equalsIgnoreCase("X-JLNS-IP")) {
                misaRiaInputParameter.setIp(header.getValue());
            }
        }
    }

    /**
     * Runs after the path and headers have been applied, so implementations may read those fields.
     */
    protected abstract void setParametersFromBody(MisaRiaInputParameter misaRiaInputParameter, String httpEntityBodyAsString) throws MisaRiaHttpCommunicationLanguageConverterException;
}
