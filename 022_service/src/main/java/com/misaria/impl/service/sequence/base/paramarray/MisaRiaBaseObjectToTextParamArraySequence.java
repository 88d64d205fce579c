/*
 * Turns each element of an argument array into its text form, using the converter the subclass
 * returns from getConverter. The result is a new array with the same length and order, and the
 * input array is left unchanged. A null input gives null, and the first element that fails to
 * convert stops the loop and passes on the converter's exception.
 */
package com.misaria.impl.service.sequence.base.paramarray;

import com.misaria.impl.service.converter.MisaRiaObjectToStringConverter;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

/**
 * Base class for converting all parameter from object to text using converter {@link MisaRiaObjectToStringConverter}
 * to implement variations of json or xml format serialization.
 *
 */
public abstract class MisaRiaBaseObjectToTextParamArraySequence implements MisaRiaParamArraySequence {

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] sequence(Object... args) throws Throwable {
        Object[] outputArray = null;
        if (args != null) {
            int length = args.length;
            outputArray = new Object[length];
            for (int i = 0; i < length; i++) {
                // getConverter is called once per element. The subclasses shown return a field
                // that their constructor set, so each call returns the same converter.
                outputArray[i] = getConverter().toString(args[i]);
            }
        }
        return outputArray;
    }

    /**
     * Method that should be overriden in way that it should return
     * proper implementation of {@link MisaRiaObjectToStringConverter} interface.
     *
     * @return created converter.
     */
    protected abstract MisaRiaObjectToStringConverter getConverter();
}
