/*
 * Mutable holder that an information command fills and its caller reads back to build the HTTP
 * reply. All three fields start null and no setter checks its value.
 */
package com.misaria.command.interpreter.information.function.http.result;

import com.misaria.impl.util.http.MisaRiaHttpResponseStatus;

import java.util.Properties;

/**
 * Answer of an HTTP information command: the status, the extra response headers and the object
 * written as the JSON body (null for no body).
 */
public class MisaRiaInformationHttpCommandInterpreterFunctionResult {

    /**
     * Null until set; nothing here supplies a default status.
     */
    private MisaRiaHttpResponseStatus responseStatus;
    /**
     * Properties rejects null keys and values, as Hashtable does.
     */
    private Properties responseHeaders;
    private Object resultObject;

    public MisaRiaHttpResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(MisaRiaHttpResponseStatus responseStatus) {
        this.responseStatus = responseStatus;
    }

    public Properties getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Properties responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }
}
