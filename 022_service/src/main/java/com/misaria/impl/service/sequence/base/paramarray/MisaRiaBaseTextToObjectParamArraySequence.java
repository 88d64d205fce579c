/*
 * Turns the raw string arguments of an incoming call into typed objects. It looks up the service
 * method being invoked and converts each string to that method's declared parameter type. The
 * service and method names come from the MisaRiaServiceContext that MisaRiaUtil returns, so
 * sequence needs that context to be set when it runs. The method is looked up by name alone, which
 * is why overloaded names are refused. Conversion uses the subclass's getConverter, one element at
 * a time in parameter order.
 */
package com.misaria.impl.service.sequence.base.paramarray;

import com.misaria.common.container.system.MisaRiaSystemContainer;
import com.misaria.common.context.service.MisaRiaServiceContext;
import com.misaria.impl.service.converter.MisaRiaStringToObjectConverter;
import com.misaria.impl.service.sequence.exception.MisaRiaSequenceException;
import com.misaria.impl.util.MisaRiaUtil;
import com.misaria.interfaces.common.to.MisaRiaInputParameter;
import com.misaria.interfaces.container.application.MisaRiaApplicationContainer;
import com.misaria.interfaces.container.application.exception.MisaRiaApplicationContainerException;
import com.misaria.interfaces.service.sequence.MisaRiaParamArraySequence;

import java.lang.reflect.Method;

/**
 * Base class for converting all parameter from text to proper object using converter {@link MisaRiaStringToObjectConverter}
 * to implement variations of json or xml format deserialization.
 */
public abstract class MisaRiaBaseTextToObjectParamArraySequence implements MisaRiaParamArraySequence {

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] sequence(Object... args) throws Throwable {
        // A null argument array counts as zero arguments, so it passes the count check only for a
        // method with no parameters.
        int length;
        if (args == null) {
            length = 0;
        } else {
            length = args.length;
        }
        MisaRiaServiceContext misaRiaServiceContext = MisaRiaUtil.getMisaRiaServiceContext();
        MisaRiaInputParameter misaRiaInputParameter = misaRiaServiceContext.getMisaRiaInputParameter();
        Method invokedMethod = getInvokedMethod(misaRiaInputParameter.getServiceName(), misaRiaInputParameter.getMethodName());
        Class[] parameterTypes = invokedMethod.getParameterTypes();
        // Example: a method taking (String, int) called with three strings fails here with
        // METHOD_SIGNATURE_DIFFERS, before any conversion is tried.
        if (length != parameterTypes.length) {
            throw new MisaRiaSequenceException(MisaRiaSequenceException.METHOD_SIGNATURE_DIFFERS, "Invoked method:" + misaRiaInputParameter.getMethodName() + " has different number of arguments.");
        }
        Object[] outputArray = null;
        // When args is null and the method has no parameters, the result is null, not an empty
        // array.
        if (args != null) {
            outputArray = new Object[length];
            for (int i = 0; i < length; i++) {
                // Every argument must be a String, or the cast throws ClassCastException.
                // parameterTypes[i] is the target class and may be primitive, for example
                // int.class.
                outputArray[i] = getConverter().toObject((String) args[i], parameterTypes[i]);
            }
        }
        return outputArray;
    }

    /**
     * Method that returns Method from MisaRia repository based on requested service and method name.
     *
     * @param serviceName of the method to fetch.
     * @param methodName  of the method to fetch.
     * @return fetched method.
     * @throws MisaRiaSequenceException in case when there is problem with fetching method.
     */
    private Method getInvokedMethod(String serviceName, String methodName) throws MisaRiaSequenceException {
        // A container lookup failure is rewrapped as METHOD_NOT_FOUND, so a missing service and a
        // missing method surface with the same error code.
        MisaRiaApplicationContainer misaRiaApplicationContainer = MisaRiaSystemContainer.getInstance().getMisaRiaApplicationContainer();
        Object service;
        try {
            service = misaRiaApplicationContainer.getObject(serviceName);
        } catch (MisaRiaApplicationContainerException e) {
            throw new MisaRiaSequenceException(MisaRiaSequenceException.METHOD_NOT_FOUND, "Cannot find requested service:" + serviceName + " caused by:", e);
        }
        // The search runs on the runtime class of the service object, so the candidates are the
        // methods of that class that MisaRiaUtil collects.
        Method[] methods = MisaRiaUtil.getMethodsByName(service.getClass(), methodName);
        if (methods.length == 0) {
            throw new MisaRiaSequenceException(MisaRiaSequenceException.METHOD_NOT_FOUND, "Invoked method:" + methodName + " not found.");
        }
        // The arguments are still untyped strings at this point, so their types cannot pick
        // between overloads. A name with more than one match is therefore rejected instead of one
        // match being chosen.
        if (methods.length > 1) {
            throw new MisaRiaSequenceException(MisaRiaSequenceException.MULTIPLE_METHODS_FOUND, "Found multiple methods with same name. When using HTTP entrypoint method overloading is forbidden.");
        }
        return methods[0];
    }

    /**
     * Method that should be overriden in way that it should return
     * proper implementation of {@link MisaRiaStringToObjectConverter} interface.
     *
     * @return created deserializer.
     */
    protected abstract MisaRiaStringToObjectConverter getConverter();
}
