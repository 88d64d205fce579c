package com.misaria.impl.service.converter;

import com.misaria.impl.service.converter.exception.MisaRiaObjectToStringConverterException;

/**
 * Basic interface for a converter converting any object to string.
 */
public interface MisaRiaObjectToStringConverter {

    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Converts object to string.
     *
     * @param object - object
     * @return - converted object to string
     * @throws MisaRiaObjectToStringConverterException - if any problem occurred
     */
    String toString(Object object) throws MisaRiaObjectToStringConverterException;

    // -----------------------------------------------------------------------------------------------------------------

}
