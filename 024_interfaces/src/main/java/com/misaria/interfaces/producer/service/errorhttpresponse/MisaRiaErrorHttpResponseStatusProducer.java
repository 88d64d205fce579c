/*
 * A single lookup from error code to status text; an implementation returns null for any code that
 * should keep the default status.
 */
package com.misaria.interfaces.producer.service.errorhttpresponse;

/**
 * Gives the HTTP status line text (for example "500 Internal Server Error") that a service error
 * code is answered with over HTTP; null leaves the HTTP entry points' default of 500.
 */
public interface MisaRiaErrorHttpResponseStatusProducer {

    String produceErrorHttpResponseStatus(String errorCode);
}
