/*
 * Answers every error code, including null, with the same 500 status text.
 */
package com.misaria.impl.producer.service.errorhttpresponse;

import com.misaria.impl.util.http.MisaRiaHttpResponseStatus;
import com.misaria.interfaces.producer.service.errorhttpresponse.MisaRiaErrorHttpResponseStatusProducer;

/**
 * Every service error is answered over HTTP as 500 Internal Server Error.
 */
public class MisaRiaDefaultErrorHttpResponseStatusProducerImpl implements MisaRiaErrorHttpResponseStatusProducer {

    @Override
    public String produceErrorHttpResponseStatus(String errorCode) {
        return MisaRiaHttpResponseStatus.HTTP_500_INTERNAL_SERVER_ERROR.toString();
    }
}
