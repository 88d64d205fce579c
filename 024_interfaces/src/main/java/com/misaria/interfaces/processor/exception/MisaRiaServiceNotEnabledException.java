/*
 * Keeps an error code next to the default message by handing both to its base class, so a handler
 * can tell this failure apart by its code rather than by its text.
 */
package com.misaria.interfaces.processor.exception;

import com.misaria.interfaces.common.exception.base.MisaRiaBaseErrorCodeException;

/**
 * The called bean does not exist in the application container or may not be called remotely.
 */
public class MisaRiaServiceNotEnabledException extends MisaRiaBaseErrorCodeException {

    public MisaRiaServiceNotEnabledException(String errorCode, String defaultMessage) {
        super(errorCode, defaultMessage);
    }
}
