package com.misaria.impl.service.converter;

import com.misaria.impl.service.converter.exception.MisaRiaStringToObjectConverterException;

/**
 * Basic interface for a converter converting any string to java object.
 */
public interface MisaRiaStringToObjectConverter {

    // -----------------------------------------------------------------------------------------------------------------

    /**
     * Converts string to object.
     *
     * @param inputString - string to convert from
     * @param clazz - java class of object (used only by some implementations)
     * @return - converted string to java object
     * @throws MisaRiaStringToObjectConverterException - if any problem occurred
     */
    Object toObject(String inputString, Class clazz) throws MisaRiaStringToObjectConverterException;

    // -----------------------------------------------------------------------------------------------------------------

}
