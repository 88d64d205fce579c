/*
 * Builds an error message from an error code, a default message, parameters and a locale. A
 * missing default message yields the code itself, and an empty parameter array yields the default
 * message unformatted.
 */
package com.misaria.impl.producer.service.errormessage;

import com.misaria.impl.producer.service.errormessage.exception.MisaRiaDefaultErrorMessageProducerImplException;
import com.misaria.interfaces.producer.service.errormessage.MisaRiaErrorMessageProducer;

import java.util.Locale;

/**
 * Gives the default message of an error code with its parameters put in (String.format rules,
 * in the caller's locale); a code without a default message gives the code itself.
 */
public class MisaRiaDefaultErrorMessageProducerImpl implements MisaRiaErrorMessageProducer {

    @Override
    public String produceErrorMessage(String errorCode, String defaultMessage, Object[] params, Locale locale) {
        if (errorCode == null) {
            // The method declares no checked exceptions, so this exception is unchecked and
            // reaches the caller directly.
            throw new MisaRiaDefaultErrorMessageProducerImplException("error code can not be null, default message:" + defaultMessage);
        }
        if (defaultMessage == null) {
            // Example: code "e.1" with no default message gives "e.1".
            return errorCode;
        }
        if (params == null || params.length == 0) {
            return defaultMessage;
        }
        // Example: "value %s too big" with {7} gives "value 7 too big". Fewer parameters than
        // format specifiers makes String.format throw.
        return String.format(locale != null ? locale : Locale.getDefault(), defaultMessage, params);
    }
}
