/*
 * Permission-denied variant of the base error code exception. It offers only the code-and-message
 * constructor, so it never carries a cause.
 */
package com.misaria.interfaces.common.exception.base.ext;

import com.misaria.interfaces.common.exception.base.MisaRiaBaseErrorCodeException;

/**
 * The caller's privileges do not hold the permission a service asks for.
 */
public class MisaRiaPermissionException extends MisaRiaBaseErrorCodeException {

    public MisaRiaPermissionException(String errorCode, String defaultMessage) {
        super(errorCode, defaultMessage);
    }
}
