package com.misaria.interfaces.producer.service.errormessage;

import java.util.Locale;

/**
 * Makes the text of a service error from its code, for the caller's locale.
 */
public interface MisaRiaErrorMessageProducer {

    /**
     * @param errorCode      the error code
     * @param defaultMessage the text to use when the code has none of its own
     * @param params         values to put into the text, may be null
     * @param locale         the locale of the request, may be null
     */
    String produceErrorMessage(String errorCode, String defaultMessage, Object[] params, Locale locale);
}
